package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;

import java.util.List;

/**
 * Download options carrying the extra manifest, licence and token data needed to fetch and license
 * a DASH video offline. The constructor order differs from the field order, so callers must pass
 * arguments positionally with care.
 */
public final class DetailedDownloadOptions extends DownloadOptions {
    public final String licenseUrl;
    public final String deviceId;
    public final String firstSubtitle;
    public final String extraParams;
    public final String requestParams;
    public final List<Caption> trackOptions;
    public final List codecs;
    public final String extraData;
    public final String manifestUrl;
    public final String defaultValue;

    public DetailedDownloadOptions(String videoId, MediaInfo mediaInfo, Track[] tracks,
                            String manifestUrl, String licenseUrl, String firstSubtitle,
                            String extraParams, String deviceId, String requestParams,
                            List codecs, List trackOptions, String extraData) {
        super(videoId, mediaInfo, tracks);
        this.manifestUrl = manifestUrl;
        this.licenseUrl = licenseUrl;
        this.firstSubtitle = firstSubtitle;
        this.extraParams = extraParams;
        this.deviceId = deviceId;
        this.requestParams = requestParams;
        this.codecs = codecs;
        this.trackOptions = trackOptions;
        this.extraData = extraData;
        // Always the empty string, whatever the caller passes.
        defaultValue = "";
    }
}
