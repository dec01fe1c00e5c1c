/*
 * Immutable description of one media item, with value equality over all five fields. equals and
 * hashCode compare the three strings in a null-safe way, so two instances with the same id,
 * duration and description and with both titles null are equal.
 */
package com.ralronia.aegis.media;

import androidx.annotation.Nullable;

public final class MediaInfo {

    /**
     * Numeric id, kept apart from the string mediaId; both take part in equality.
     */
    public final int id;
    /**
     * Id of this media.
     */
    @Nullable
    public final String mediaId;
    /**
     * Title of this media.
     */
    @Nullable
    public final String title;
    /**
     * media description
     */
    public final String description;
    /** Duration of the media. */
    public final long duration;

    public MediaInfo(int id, @Nullable String mediaId, @Nullable String title, String description, long duration) {
        this.id = id;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, not just any instance of MediaInfo.
        if (o == null || MediaInfo.class != o.getClass()) return false;

        MediaInfo mediaInfo = (MediaInfo) o;

        if (id != mediaInfo.id) return false;
        if (duration != mediaInfo.duration) return false;
        if (mediaId != null ? !mediaId.equals(mediaInfo.mediaId) : mediaInfo.mediaId != null) return false;
        if (title != null ? !title.equals(mediaInfo.title) : mediaInfo.title != null) return false;
        return description != null ? description.equals(mediaInfo.description) : mediaInfo.description == null;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (mediaId != null ? mediaId.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        // Folds the 64-bit duration into an int by XORing its high and low halves; a duration of 5
        // contributes 5, since the high half is zero.
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }
}
