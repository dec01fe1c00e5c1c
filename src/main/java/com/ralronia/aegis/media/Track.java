/*
 * Describes one selectable audio, video or caption track that can be passed between Android
 * components as a Parcelable. Two shared sentinels stand for turning captions off and for
 * automatic video selection, and toString recognizes them by reference. equals and hashCode
 * compare id, type, size, bitrate, label, groupId and streamIndex, so tracks that differ only in
 * language, codec or mime type count as equal. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order.
 */
package com.ralronia.aegis.media;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class Track implements Parcelable {

    /**
     * Caption sentinel: id -1, type 3, with -1 for height, width and bitrate and no strings; the
     * nine-argument constructor also sets groupId to null and streamIndex to -1.
     */
    public static final Track CAPTIONS_OFF = new Track(
        -1, 3, -1, -1, -1, null, null, null, null);

    /**
     * Video sentinel for automatic selection: id -2, type 2, and otherwise built like
     * CAPTIONS_OFF.
     */
    public static final Track AUTO = new Track(
        -2, 2, -1, -1, -1, null, null, null, null);

    /**
     * Id of this track.
     */
    public final int id;
    /**
     * Type of this track: 1 audio, 2 video, 3 caption.
     */
    public final int type;

    /**
     * Id of the group that this track is part of.
     */
    public final String groupId;
    /**
     * Track's index within its group.
     */
    public final int streamIndex;
    /**
     * Bitrate of this track, in bits per second.
     */
    public final int bitrate;
    /**
     * Width of this track's video.
     */
    public final int width;
    /**
     * Height of this track's video.
     */
    public final int height;
    /**
     * Label of this track.
     */
    @Nullable
    public final String label;
    /**
     * Language of this track.
     */
    @Nullable
    public String language;
    /**
     * Codec of this track.
     */
    public final String codec;
    /**
     * media mime type
     */
    public final String mimeType;

    /**
     * Takes height before width, and swapping those two arguments goes unnoticed because both are
     * ints.
     */
    public Track(final int id, final int type, final int height, final int width,
                 final int bitrate, final String label, final String language,
                 final String codec, final String mimeType, final String groupId, final int index){
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.label = label;
        this.language = language;
        this.groupId = groupId;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = index;
    }

    /**
     * For tracks outside a group: groupId is null and streamIndex is -1.
     */
    public Track(final int id, final int type, final int height, final int width,
                 final int bitrate, final String label, final String language,
                 final String codec, final String mimeType) {
        this.id = id;
        this.type = type;
        this.height = height;
        this.width = width;
        this.bitrate = bitrate;
        this.label = label;
        this.language = language;
        this.groupId = null;
        this.codec = codec;
        this.mimeType = mimeType;
        this.streamIndex = -1;
    }

    public Track(Parcel parcel) {
        // Reads in the order writeToParcel writes, which differs from the constructors' parameter
        // order, since bitrate comes before width and height here.
        id = parcel.readInt();
        type = parcel.readInt();
        bitrate = parcel.readInt();
        width = parcel.readInt();
        height = parcel.readInt();
        label = parcel.readString();
        streamIndex = parcel.readInt();
        groupId = parcel.readString();
        codec = parcel.readString();
        mimeType = parcel.readString();
        language = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel parcel) {
            return new Track(parcel);
        }

        @Override
        public Track[] newArray(int i) {
            return new Track[i];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(bitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(label);
        dest.writeInt(streamIndex);
        dest.writeString(groupId);
        dest.writeString(codec);
        dest.writeString(mimeType);
        dest.writeString(language);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Track.class != o.getClass()) return false;

        Track track = (Track) o;

        if (id != track.id) return false;
        if (type != track.type) return false;
        if (bitrate != track.bitrate) return false;
        if (width != track.width) return false;
        if (height != track.height) return false;
        // Objects.equals treats two null groupIds as equal.
        if(! Objects.equals(groupId, track.groupId))return false;
        if(streamIndex != track.streamIndex) return false;
        return label != null ? label.equals(track.label) : track.label == null;
    }

    /**
     * Hashes the fields that equals compares, so equal tracks have equal hashes.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + type;
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + streamIndex;
        return result;
    }

    @Override
    public String toString() {
        // These are identity checks, so a copy rebuilt from a Parcel equals the sentinel but is a
        // different object and prints in the bracketed form instead.
        if (this == CAPTIONS_OFF) {
            return "Turn off captions";
        }
        if (this == AUTO) {
            return "Auto";
        }
        String typeStr;
        // Types outside 1 to 3 print as unknown.
        switch (type) {
            case 1:
                typeStr = "aud";
                break;
            case 2:
                typeStr = "vid";
                break;
            case 3:
                typeStr = "sub";
                break;
            default:
                typeStr = "unknown";
        }
        // bitrate/1024 is integer division, so 128000 prints as 125kbps and -1 prints as 0kbps.
        return "["
               + id
               + ": " + typeStr
               + ", " + label
               + ", " + width
               + " x " + height
               + ", " + bitrate/1024 + "kbps"
               + ", groupId " + groupId
               + ", streamIndex " + streamIndex
               + ", codec " + codec
               + ", mimeType " + mimeType
               + "]";
    }
}
