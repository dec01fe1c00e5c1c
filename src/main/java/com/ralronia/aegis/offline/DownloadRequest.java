package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A request to download a video.
 */
public final class DownloadRequest {

    public static class Builder {

        /** Selections for download */
        public final DownloadSelections selections;

        /** Local storage folder for saving this download */
        public final String storageFolder;

        /** Flag indicating whether to save this download offline */
        public boolean saveOffline;

        /** Display title for this download instance */
        public String title;

        /** Display description for this download instance */
        public String description;

        /**
         * Uses an empty storage folder, so the request carries "" rather than null for its folder.
         */
        public Builder(DownloadSelections selections) {
            this(selections, "");
        }

        /**
         * saveOffline starts false; title and description stay null until set, and build() passes
         * them on as nullable values.
         */
        public Builder(DownloadSelections selections, String localStorage) {
            this.selections = selections;
            this.saveOffline = false; // default
            this.storageFolder = localStorage;
        }

        /**
         * Each call builds a new request from the builder's current field values, so changes made
         * after build() do not reach earlier requests.
         */
        @NonNull
        public DownloadRequest build() {
            return new DownloadRequest(this.selections, this.storageFolder,
                    this.saveOffline, this.title, this.description);
        }
    }

    /** Download selections for enqueuing with the download service */
    @NonNull public final DownloadSelections selections;

    /** Storage folder for enqueuing with the download service */
    @NonNull public final String storageFolder;

    /** Flag indicating whether to save the downloaded video to storage */
    public final boolean saveOffline;

    /** Display title for this download instance */
    @Nullable public final String title;

    /** Display description for this download instance */
    @Nullable public final String description;

    public DownloadRequest(@NonNull DownloadSelections selections,
                              @NonNull String storageFolder, boolean saveOffline,
                              @Nullable String title, @Nullable String description) {
        this.selections = selections;
        this.storageFolder = storageFolder;
        this.saveOffline = saveOffline;
        this.title = title;
        this.description = description;
    }
}
