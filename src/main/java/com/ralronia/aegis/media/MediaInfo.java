package com.ralronia.aegis.media;

import androidx.annotation.Nullable;

public final class MediaInfo {

    public final int id;
    /**
     * Title of this media.
     */
    @Nullable
    public final String title;
    /**
     * Language of this media.
     */
    @Nullable
    public final String language;
    /**
     * media mime type
     */
    public final String mimeType;
    /** Duration of the media. */
    public final long durationMs;

    public MediaInfo(int id, @Nullable String title, @Nullable String language, String mimeType, long durationMs) {
        this.id = id;
        this.title = title;
        this.language = language;
        this.mimeType = mimeType;
        this.durationMs = durationMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares classes exactly, so only another MediaInfo can be equal.
        if (o == null || MediaInfo.class != o.getClass()) return false;

        MediaInfo mediaInfo = (MediaInfo) o;

        if (id != mediaInfo.id) return false;
        if (durationMs != mediaInfo.durationMs) return false;
        if (title != null ? !title.equals(mediaInfo.title) : mediaInfo.title != null) return false;
        if (language != null ? !language.equals(mediaInfo.language) : mediaInfo.language != null) return false;
        // All five fields take part, matching hashCode.
        return mimeType != null ? mimeType.equals(mediaInfo.mimeType) : mediaInfo.mimeType == null;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        // Folds the long into an int by XORing its high and low halves.
        result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
        return result;
    }
}
