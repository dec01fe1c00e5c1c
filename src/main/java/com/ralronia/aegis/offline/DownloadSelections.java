package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;

/**
 * List of selected tracks for download from a specific DownloadOptions object.
 */
public final class DownloadSelections {

    /** DownloadOptions instances from which selections are made */
    @NonNull public final DownloadOptions options;

    /** Indices of selected tracks from {@link DownloadOptions#tracks} lists */
    @NonNull public final int[] selectedIndices;

    /**
     * Each index is expected to point into options.tracks; no range check is made here, and the
     * array is kept without copying.
     */
    public DownloadSelections(@NonNull DownloadOptions options, int[] selectedIndices) {
        this.options = options;
        this.selectedIndices = selectedIndices;
    }
}
