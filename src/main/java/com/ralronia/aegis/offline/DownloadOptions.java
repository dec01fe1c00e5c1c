package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * List of available download options for a video.
 */
public class DownloadOptions {

    /** Id of the video, for which this download options list is specified */
    @NonNull public final String mediaId;

    /** MediaInfo instance corresponding to this video */
    @NonNull public final MediaInfo mediaInfo;

    /** List of available download options */
    @NonNull public final Track[] tracks;

    /**
     * Stores the given references as they are; the tracks array is not copied, so later changes to
     * it by the caller show through here.
     */
    public DownloadOptions(@NonNull String mediaId, @NonNull MediaInfo mediaInfo,
                    @NonNull Track[] tracks) {
        this.mediaId = mediaId;
        this.mediaInfo = mediaInfo;
        this.tracks = tracks;
    }
}
