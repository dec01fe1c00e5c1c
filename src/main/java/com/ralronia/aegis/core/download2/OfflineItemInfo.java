/*
 * Holds, in final fields, one offline item's ids, file path, URLs, descriptive text, DRM key
 * fields, playback info, MediaInfo, selected track indices and token. The constructor stores each
 * argument as given, and equals and hashCode use the same fields, so equal items hash alike and
 * can serve as map or set keys. mediaId and filePath must be non-null because both methods call
 * methods on them directly; the other reference fields may be null.
 */
package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public final class OfflineItemInfo {

    public final String mediaId;

    public final String filePath;

    public final String manifestUrl;

    public final String posterUrl;

    public final String description;

    /**
     * extras takes no part in equals or hashCode, so two items that differ only in extras are
     * equal.
     */
    public final ArrayList<String> extras;

    public final String title;

    public final String mediaType;

    public final String keyId;

    public final String licenseUrl;

    public final String label;

    public final String playbackInfo;

    public final MediaInfo mediaInfo;

    /**
     * The array is kept by reference, not copied; changing its contents after the item is placed
     * in a hash set changes its hashCode and can make it unfindable there.
     */
    public final int[] trackIndices;

    public final String token;

    public OfflineItemInfo(String mediaId, String filePath, String manifestUrl, String posterUrl, String description,
                           ArrayList<String> extras, String title, String mediaType, String keyId, String licenseUrl,
                           String label, String playbackInfo, MediaInfo mediaInfo, int[] trackIndices, String token) {
        this.mediaId = mediaId;
        this.filePath = filePath;
        this.manifestUrl = manifestUrl;
        this.posterUrl = posterUrl;
        this.description = description;
        this.extras = extras;
        this.title = title;
        this.mediaType = mediaType;
        this.keyId = keyId;
        this.licenseUrl = licenseUrl;
        this.label = label;
        this.playbackInfo = playbackInfo;
        this.mediaInfo = mediaInfo;
        this.trackIndices = trackIndices;
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o != null && OfflineItemInfo.class == o.getClass()) {
            OfflineItemInfo that = (OfflineItemInfo)o;
            // These direct equals calls throw NullPointerException when this item's mediaId or
            // filePath is null; the remaining fields go through Objects.equals, which treats two
            // nulls as equal.
            if (!this.mediaId.equals(that.mediaId)) {
                return false;
            } else if (!this.filePath.equals(that.filePath)) {
                return false;
            } else if (!Objects.equals(this.manifestUrl, that.manifestUrl)) {
                return false;
            } else if (!Objects.equals(this.posterUrl, that.posterUrl)) {
                return false;
            } else if (!Objects.equals(this.description, that.description)) {
                return false;
            } else if (!Objects.equals(this.token, that.token)) {
                return false;
            }
            else if (!Objects.equals(this.title, that.title)) {
                return false;
            } else if (!Objects.equals(this.mediaType, that.mediaType)) {
                return false;
            } else if (!Objects.equals(this.keyId, that.keyId)) {
                return false;
            } else if (!Objects.equals(this.licenseUrl, that.licenseUrl)) {
                return false;
            } else if (!Objects.equals(this.label, that.label)) {
                return false;
            } else if (!Objects.equals(this.playbackInfo, that.playbackInfo)) {
                return false;
            } else if (!Objects.equals(this.mediaInfo, that.mediaInfo)) {
                return false;
            } else {
                // Arrays.equals compares contents, so two separate arrays {0, 2} and {0, 2} match,
                // and two null arrays match.
                return Arrays.equals(this.trackIndices, that.trackIndices);
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Starts from mediaId and folds in each later field as 31 * result + fieldHash, using 0
        // for null; e.g. from a running value h, a null manifestUrl gives 31 * h + 0. The field
        // order differs from equals; only the set of fields has to agree with it.
        int result = this.mediaId.hashCode();
        result = 31 * result + this.filePath.hashCode();
        result = 31 * result + (this.manifestUrl != null ? this.manifestUrl.hashCode() : 0);
        result = 31 * result + (this.posterUrl != null ? this.posterUrl.hashCode() : 0);
        result = 31 * result + (this.description != null ? this.description.hashCode() : 0);
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        result = 31 * result + (this.mediaType != null ? this.mediaType.hashCode() : 0);
        result = 31 * result + (this.keyId != null ? this.keyId.hashCode() : 0);
        result = 31 * result + (this.licenseUrl != null ? this.licenseUrl.hashCode() : 0);
        result = 31 * result + (this.label != null ? this.label.hashCode() : 0);
        result = 31 * result + (this.playbackInfo != null ? this.playbackInfo.hashCode() : 0);
        result = 31 * result + (this.mediaInfo != null ? this.mediaInfo.hashCode() : 0);
        result = 31 * result + (this.token != null ? this.token.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(this.trackIndices);
        return result;
    }

}
