/*
 * Immutable value that adds to the base video id, media info and tracks the further strings and
 * lists an offline download needs: manifest, poster, licence and fallback-server addresses,
 * licence token JSON, codecs, captions, a player id and the raw metadata JSON.
 */
package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;

import java.util.List;

public final class DetailedDownloadOptions extends DownloadOptions {
    public final String manifestUrl;
    public final String fallbackServers;
    public final String posterUrl;
    public final String licenseUrl;
    public final String tokenJson;
    public final List<Caption> captions;
    public final List codecs;
    public final String customPlayerId;
    public final String metaJson;
    public final String scrubUrl;

    /**
     * Parameter order differs from field order, with metaJson fourth and licenseUrl sixth, so
     * positional callers must match this signature rather than the field list.
     */
    public DetailedDownloadOptions(String videoId, MediaInfo mediaInfo, Track[] tracks,
                            String metaJson, String manifestUrl, String posterUrl,
                            String licenseUrl, String fallbackServers, String tokenJson,
                            List codecs, List captions, String customPlayerId) {
        super(videoId, mediaInfo, tracks);
        this.metaJson = metaJson;
        this.manifestUrl = manifestUrl;
        this.posterUrl = posterUrl;
        this.licenseUrl = licenseUrl;
        this.fallbackServers = fallbackServers;
        this.tokenJson = tokenJson;
        this.codecs = codecs;
        this.captions = captions;
        this.customPlayerId = customPlayerId;
        // scrubUrl has no constructor parameter and is always the empty string.
        scrubUrl = "";
    }
}
