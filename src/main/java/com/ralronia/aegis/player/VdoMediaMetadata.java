/*
 * A Parcelable holder for a video's title, description and Uri. It is written to a Parcel in the
 * order title, description, uri and read back in the same order. equals compares all three fields
 * by value.
 */
package com.ralronia.aegis.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 *    custom description of the video
 */

public class VdoMediaMetadata implements Parcelable {
    public String title = "";
    public String description = "";
    public Uri uri = null;

    /**
     * Reads must follow writeToParcel's order exactly; this overwrites the default values of all
     * three fields.
     */
    public VdoMediaMetadata(Parcel in) {
        title = in.readString();
        description = in.readString();
        // Uri's own class loader is passed so the Parcel can recreate the Uri instance.
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getDescription() {
        return description;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public static final Creator<VdoMediaMetadata> CREATOR = new Creator<VdoMediaMetadata>() {
        @Override
        public VdoMediaMetadata createFromParcel(Parcel in) {
            return new VdoMediaMetadata(in);
        }

        @Override
        public VdoMediaMetadata[] newArray(int size) {
            return new VdoMediaMetadata[size];
        }
    };

    /**
     * Compares title, description and uri; a null equals only a null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // getClass compares exact classes, so a subclass instance never equals a VdoMediaMetadata.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        VdoMediaMetadata metadata = (VdoMediaMetadata) other;
        return Objects.equals(this.title, metadata.title) &&
                Objects.equals(this.description, metadata.description) &&
                Objects.equals(this.uri, metadata.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        // flags are passed on to the Uri's own writeToParcel.
        dest.writeParcelable(uri, flags);
    }
}
