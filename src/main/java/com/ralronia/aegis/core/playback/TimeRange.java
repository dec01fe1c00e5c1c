/*
 * Parcelable pair of start and end times with a flag telling whether a range was set; the
 * no-argument constructor gives 0, 0 and no range.
 */
package com.ralronia.aegis.core.playback;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeRange implements Parcelable {
    public TimeRange() {
        startTime = 0;
        endTime = 0;
        hasRange = false;
    }

    public final long startTime;
    public final long endTime;
    public boolean hasRange;

    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
        out.writeLong(this.startTime);
        out.writeLong(this.endTime);
        out.writeByte((byte) (hasRange ? 1 : 0));
    }

    public static final Parcelable.Creator<TimeRange> CREATOR = new Creator<TimeRange>() {
        @Override
        public TimeRange createFromParcel(Parcel source) {
            return new TimeRange(source);
        }
        @Override
        public TimeRange[] newArray(int size) {
            return new TimeRange[size];
        }
    };

    public TimeRange(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.hasRange = true;
    }

    public TimeRange(Parcel init) {
        startTime = init.readLong();
        endTime = init.readLong();
        hasRange = init.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
