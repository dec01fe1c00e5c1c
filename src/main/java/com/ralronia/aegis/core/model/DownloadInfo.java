/*
 * Holds the state of one media download: its media id, license URL, local file path, a finished
 * flag and an error message. Every field is public and mutable, and each accessor only reads or
 * writes its field with no checks, so null or empty values pass through unchanged.
 */
package com.ralronia.aegis.core.model;

public class DownloadInfo {
    public String mediaId;
    public String licenseUrl;
    public String localPath;
    public boolean finished;
    public String errorMessage;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(final String mediaId) {
        this.mediaId = mediaId;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setLicenseUrl(final String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }
}
