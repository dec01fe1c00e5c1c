/*
 * Plays DASH streams protected by Widevine, for both streamed and locally stored content, and
 * turns player failures into numeric error codes with messages. loadSession runs first: it reads
 * the session's response JSON and sets the manifest path, license URI, cache key and offline key
 * set, choosing among them by connection state, then posts a result to mainHandler.
 * createMediaItem builds the media item from those fields and attaches captions and the DRM
 * configuration from buildDrmConfiguration. When an active session is not buffering, the manifest
 * comes from a local file and keys from a stored key set; otherwise the license is fetched online.
 * On failure, toPlaybackError sorts the exception through mapDrmException, mapCryptoErrorCode and
 * mapIoError, and stop clears the per-session fields.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.core.dash.DashManifests;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.integrity.IntegrityTokenManager;
import com.ralronia.aegis.core.network.SecurityLevel;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as session, context, captions, mainHandler, cacheKey and playerOption are inherited
 * from ExoVdoPlayer; this class fills them in loadSession and reads them while building media
 * items.
 */
public final class DashPlayer extends ExoVdoPlayer {
    /**
     * One cookie store shared by every instance; installCookieHandler makes it the process-wide
     * default.
     */
    public static final CookieManager cookieManager = new CookieManager();
    /**
     * A local file path when the session is active and not buffering, an empty string when
     * buffering, and a manifest URL taken from metadata when inactive.
     */
    public String manifestPath;
    public String licenseUri;
    /**
     * Set only when the session carries a download; createMediaItem builds the item from it for
     * active sessions.
     */
    public DownloadRequest downloadRequest;
    /**
     * Base64-decoded from the host JSON's "ext_k" entry; used both for the offline DRM
     * configuration and for the remaining-duration query in prepareSource.
     */
    public byte[] offlineKeySetId;

    static {
        // Only cookies whose domain matches the server that set them are kept.
        DashPlayer.cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public DashPlayer(Context context, Player player, SurfaceView surfaceView, AnalyticsSink analyticsSink) {
        super(context, player, surfaceView, analyticsSink);
    }

    /**
     * Maps the five listed crypto error codes to 6190 through 6194, in the order shown; any other
     * code falls through to 6196.
     */
    public static int mapCryptoErrorCode(MediaCodec.CryptoException e) {
        switch (e.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                return 6190;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                return 6191;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                return 6192;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                return 6193;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                return 6194;
            default:
                return 6196;
        }
    }

    /**
     * Classifies a DRM session failure by the type of its cause and returns a code paired with a
     * message; a missing cause, an unknown cause type or an unsupported-scheme state error all
     * give 1250.
     */
    public static Pair mapDrmException(DrmSession.DrmSessionException e) {
        Throwable cause = e.getCause();
        if (cause == null) {
            return createErrorPair(1250);
        }
        if (cause instanceof NotProvisionedException) {
            return createErrorPair(1253);
        }
        if (cause instanceof ResourceBusyException) {
            return createErrorPair(6161);
        }
        // For callback failures the useful reason sits one more level down, so cause2 is
        // inspected; a callback failure that is neither expiry nor a license error also gives
        // 1250.
        if (cause instanceof MediaDrmCallbackException) {
            Throwable cause2 = cause.getCause();
            if (cause2 instanceof KeysExpiredException) {
                return createErrorPair(6187);
            }
            if (cause2 instanceof LicenseRequestCallback.LicenseException) {
                LicenseRequestCallback.LicenseException licenseException = (LicenseRequestCallback.LicenseException) cause2;
                // z is true for key requests, so each HTTP outcome yields two codes: for example a
                // 403 gives 2005 on a key request and 6178 on any other license request type.
                boolean z = licenseException.type == LicenseRequestCallback.LicenseRequestType.KEY;
                Throwable cause3 = cause2.getCause();
                // InvalidResponseCodeException and SSLHandshakeException are both IOExceptions, so
                // they have to be tested before the general IOException branch; moved below it,
                // they would map to 5151 or 6198.
                if (cause3 instanceof HttpDataSource.InvalidResponseCodeException) {
                    int i = ((HttpDataSource.InvalidResponseCodeException) cause3).responseCode;
                    if (i >= 400 && i < 500) {
                        return z ? createErrorPair(2005) : createErrorPair(6178);
                    }
                    if (i >= 500 && i < 600) {
                        return z ? createErrorPair(5152) : createErrorPair(6179);
                    }
                    return z ? createErrorPair(5153) : createErrorPair(6197);
                }
                // Handshake failures ignore the request type: 5154 when a certificate problem
                // caused them, 5156 otherwise.
                if (cause3 instanceof SSLHandshakeException) {
                    return cause3.getCause() instanceof CertificateException ? createErrorPair(5154) : createErrorPair(5156);
                }
                if (cause3 instanceof IOException) {
                    return z ? createErrorPair(5151) : createErrorPair(6198);
                }
                // A positive error code supplied with the license failure wins, along with its own
                // message; the HTTP status checks below are skipped, so errorCode 7 returns (7,
                // message) whatever the response code was.
                int i2 = licenseException.errorCode;
                if (i2 > 0) {
                    return Pair.create(i2, licenseException.message);
                }
                // With no transport cause and no positive code, the status stored on the exception
                // is classified; a status outside 400 to 599, such as 0, gives 5150 for key
                // requests and 6177 otherwise.
                int i3 = licenseException.responseCode;
                if (i3 >= 400 && i3 < 500) {
                    return z ? createErrorPair(2005) : createErrorPair(6178);
                }
                if (i3 >= 500 && i3 < 600) {
                    return z ? createErrorPair(5152) : createErrorPair(6179);
                }
                return z ? createErrorPair(5150) : createErrorPair(6177);
            }
            return createErrorPair(1250);
        }
        if (cause instanceof MediaCryptoException) {
            return createErrorPair(6163);
        }
        if (cause instanceof DeniedByServerException) {
            return createErrorPair(6164);
        }
        // State failures are told apart only by their message text, and the first matching phrase
        // wins; a null message or unmatched text gives 6156.
        if (cause instanceof MediaDrm.MediaDrmStateException) {
            String message = cause.getMessage();
            if (message != null && message.contains("Failed to get provision request")) {
                return createErrorPair(6176);
            }
            if (message != null && message.contains("Failed to handle provision response")) {
                return createErrorPair(6181);
            }
            if (message != null && message.contains("Failed to get key request")) {
                return createErrorPair(6166);
            }
            if (message != null && message.contains("Failed to handle key response")) {
                return createErrorPair(6172);
            }
            if (message != null && message.contains("Failed to restore keys")) {
                return createErrorPair(6186);
            }
            return createErrorPair(6156);
        }
        if (cause instanceof MediaDrmResetException) {
            return createErrorPair(6157);
        }
        // Only an unsupported-scheme message maps back to 1250; any other IllegalStateException
        // gives 6155.
        if (cause instanceof IllegalStateException) {
            String message2 = cause.getMessage();
            if (message2 != null && message2.contains("Media does not support uuid")) {
                return createErrorPair(1250);
            }
            return createErrorPair(6155);
        }
        return createErrorPair(1250);
    }

    /**
     * Looks up the message for the code so callers get both together in the same Pair shape that
     * mapDrmException returns.
     */
    public static Pair createErrorPair(int i) {
        return Pair.create(i, ErrorMessages.getMessage(i));
    }

    /**
     * Cuts the URL at the first "/wv": "a/b/wv/c" becomes "a/b". Input without "/wv" throws
     * IllegalArgumentException, which loadSession catches and reports as 4101.
     */
    public static String getBaseUrl(String str) {
        int indexOf = str.indexOf("/wv");
        if (indexOf >= 0) {
            return str.substring(0, indexOf);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds the playable item from the fields set by loadSession, so it must run after a
     * successful loadSession; the DRM configuration is attached on both paths.
     */
    @Override
    public MediaItem createMediaItem(Handler handler, String str, SecurityLevel securityLevel) {
        Uri uri;
        MediaItem mediaItem;
        // Active sessions hold a filesystem path in manifestPath, so it is wrapped as a file URI
        // rather than parsed as a URL.
        if (this.session.connectionState.isActive()) {
            uri = Uri.fromFile(new File(this.manifestPath));
        } else {
            uri = Uri.parse(this.manifestPath);
        }
        MediaItem.DrmConfiguration buildDrmConfiguration = buildDrmConfiguration(str, securityLevel);
        // The generated-manifest path is used whenever there is no local download to build from; a
        // null result or an exception keeps the URI chosen above.
        if (!this.session.connectionState.isActive() || this.session.download == null) {
            try {
                Uri createManifest = DashManifests.createManifest(this.context, this.cacheKey, this.session.responseJson, this.session.initParams.otp);
                if (createManifest != null) {
                    uri = createManifest;
                }
            } catch (Exception e) {
                // The failure is recorded and playback goes on with the unmodified manifest URI.
                DbAdapter.getInstance(this.context).recordCrash(e, null, true);
            }
            mediaItem = new MediaItem.Builder().setMediaId(this.session.connectionState.getLabel()).setUri(uri).setMimeType("application/dash+xml").setDrmConfiguration(buildDrmConfiguration).build();
        } else {
            // For a downloaded item the request already holds the stream URIs; the media ID is
            // replaced with the session ID and the DRM configuration is attached.
            mediaItem = this.downloadRequest.toMediaItem().buildUpon().setMediaId(this.session.initParams.sessionId).setDrmConfiguration(buildDrmConfiguration).build();
            for (Pair pair : DownloadUtil.getCaptionPairs(this.downloadRequest)) {
                Caption caption = new Caption((String) pair.first, ((Caption) pair.second).getLang(), ((Caption) pair.second).getLabel(), ((Caption) pair.second).isDefault(), ((Caption) pair.second).getCaptionName());
                // A caption from the download is added only if its file is still on disk, so
                // deleted caption files are skipped instead of failing to load.
                if (new File((String) pair.first).exists()) {
                    this.captions.add(caption);
                }
            }
        }
        // With no captions, the item is returned without any subtitle configuration.
        if (this.captions.isEmpty()) {
            return mediaItem;
        }
        // Every caption is declared as WebVTT; if building any entry throws, the item is returned
        // without subtitles rather than failing playback.
        try {
            List<MediaItem.SubtitleConfiguration> arrayList = new ArrayList<>();
            for (Object item : this.captions) {
                Caption caption2 = (Caption) item;
                Uri parse = Uri.parse(caption2.getUrl());
                arrayList.add(new MediaItem.SubtitleConfiguration.Builder(parse).setMimeType("text/vtt").setLanguage(caption2.getLang()).setLabel(caption2.getLabel()).build());
            }
            return mediaItem.buildUpon().setSubtitleConfigurations(arrayList).build();
        } catch (Exception e2) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e2));
            return mediaItem;
        }
    }

    /**
     * Assumes the exception is an ExoPlaybackException. Picks a code by exception type (source,
     * renderer or anything else), logs a LoadError with the URI, status and stack trace, and
     * prefers a message from mapDrmException over the stock message for the code.
     */
    @Override
    public PlaybackError toPlaybackError(PlaybackException playbackException) {
        ExoPlaybackException exoPlaybackException = (ExoPlaybackException) playbackException;
        int type = exoPlaybackException.type;
        String str5 = type == ExoPlaybackException.TYPE_SOURCE ? "source" : type == ExoPlaybackException.TYPE_RENDERER ? "renderer" : "unexpected";
        // Stays -1 unless an HTTP status is available, and is passed on in the LoadError.
        int responseCode = -1;
        String str2 = null;
        String str4 = null;
        Exception cause;
        int i;
        if (type == ExoPlaybackException.TYPE_SOURCE) {
            cause = exoPlaybackException.getSourceException();
            if (cause instanceof DrmSession.DrmSessionException) {
                Pair mapDrmException = mapDrmException((DrmSession.DrmSessionException) cause);
                i = (Integer) mapDrmException.first;
                str2 = (String) mapDrmException.second;
            } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                // A null dataSpec or URI is swallowed here, which leaves str4 null and sends the
                // failure down the non-manifest branch.
                try {
                    str4 = ((HttpDataSource.HttpDataSourceException) cause).dataSpec.uri.toString();
                } catch (NullPointerException e) {
                }
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                }
                // Manifest requests are recognised by "mpd" in the URI. A 404 on a manifest gives
                // 5132, a 503 on any other request gives 5113, and a failure with no status gives
                // 5130 or 5114.
                if (str4 != null && str4.contains("mpd")) {
                    i = responseCode >= 400 && responseCode < 500 ? 5132 : responseCode >= 500 && responseCode < 600 ? 5133 : 5130;
                } else {
                    i = responseCode >= 400 && responseCode < 500 ? 5112 : responseCode >= 500 && responseCode < 600 ? 5113 : 5114;
                }
            } else if (cause instanceof ParserException) {
                i = 6130;
            } else {
                // Other source errors in active sessions come from local reads and go through
                // mapIoError; inactive sessions get 5110.
                i = this.session.connectionState.isActive() ? mapIoError(cause) : 5110;
            }
        } else if (type == ExoPlaybackException.TYPE_RENDERER) {
            cause = exoPlaybackException.getRendererException();
            if (cause instanceof DrmSession.DrmSessionException) {
                Pair mapDrmException2 = mapDrmException((DrmSession.DrmSessionException) cause);
                i = (Integer) mapDrmException2.first;
                str2 = (String) mapDrmException2.second;
            } else if (cause instanceof MediaCodec.CryptoException) {
                i = mapCryptoErrorCode((MediaCodec.CryptoException) cause);
            } else if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                i = 6122;
            } else {
                i = 6120;
            }
        } else {
            cause = exoPlaybackException.getUnexpectedException();
            // For unexpected errors, surface failures get 6121 and everything else 6101.
            i = isSurfaceError(cause) ? 6121 : 6101;
        }
        LoadError loadError = new LoadError(str5, responseCode, str4, cause != null ? Log.getStackTraceString(cause) : null);
        VdoUtils.logError("VdoDash", "epError: " + loadError.toString() + "--" + Log.getStackTraceString(exoPlaybackException));
        // Neither value can come from the fixed mappings in this class; only a positive error code
        // carried by a license failure produces them, and then the integrity token provider is
        // reset.
        if (i == 2036 || i == 2039) {
            IntegrityTokenManager.getInstance(this.context).resetTokenProvider();
        }
        String str = str2 == null ? ErrorMessages.getMessage(i) : str2;
        return new PlaybackError(i, str, loadError);
    }

    @Override
    public void prepareSource() {
        long j = -1;
        long j2 = -1;
        try {
            OfflineLicenseHelper k = OfflineLicenseHelper.newWidevineInstance(this.licenseUri, new DefaultHttpDataSource.Factory().setUserAgent("VdoDash"), new DrmSessionEventListener.EventDispatcher());
            Pair<Long, Long> j3 = k.getLicenseDurationRemainingSec(this.offlineKeySetId);
            // The pair holds the remaining license duration first and the remaining playback
            // duration second, both in seconds.
            j2 = j3.first;
            j = j3.second;
            VdoUtils.logDebug("VdoDash", "lic rem " + j2 + ", playback " + j);
            k.release();
        } catch (Exception e2) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e2));
        }
        // A failure while sending the event is logged only, so it never interrupts playback
        // preparation.
        try {
            PlaybackEvents.sendLicenseDuration(this.analyticsLogger, j2, j);
        } catch (Exception e3) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e3));
        }
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * For file read errors, walks the cause chain looking for FileNotFoundException, which gives
     * 5161. A placeholder source that cannot open also gives 5161, and every other case gives
     * 5160.
     */
    public final int mapIoError(Exception exc) {
        Throwable th = exc;
        if (exc instanceof FileDataSource.FileDataSourceException) {
            while (th != null) {
                if (th instanceof FileNotFoundException) {
                    return 5161;
                }
                th = th.getCause();
            }
        } else if ("PlaceholderDataSource cannot be opened".equals(exc.getMessage())) {
            return 5161;
        }
        return 5160;
    }

    /**
     * Inactive or buffering sessions license online; only an active, non-buffering session uses
     * the stored key set.
     */
    public final MediaItem.DrmConfiguration buildDrmConfiguration(String str, SecurityLevel securityLevel) {
        if (!this.session.connectionState.isActive() || this.session.connectionState.isBuffering()) {
            return buildOnlineDrmConfiguration(str, this.licenseUri, this.session, securityLevel);
        }
        return buildOfflineDrmConfiguration(this.offlineKeySetId, this.licenseUri, securityLevel);
    }

    /**
     * Builds a Widevine configuration whose license requests carry session details as request
     * headers; an entry is left out when its source value is null.
     */
    public final MediaItem.DrmConfiguration buildOnlineDrmConfiguration(String str, String str2, PlaybackHost.InitConfig initConfig, SecurityLevel securityLevel) {
        boolean z;
        String packageName = VdoUtils.getPackageName2(this.context);
        String savedHref = getSavedHref();
        // Enforcement is forced on for L3 devices; otherwise it follows the flag in the response
        // JSON, and false when there is no JSON.
        if (securityLevel == SecurityLevel.L3) {
            z = true;
        } else {
            z = initConfig.responseJson != null && VdoUtils.isAl3Enforced(initConfig.responseJson);
        }
        String str3 = null;
        // A JSONException here only drops the fallback server header; the rest of the
        // configuration is still built.
        if (initConfig != null) {
            try {
                str3 = new MediaMetadata2(initConfig.responseJson).getFallbackLicenseServers();
            } catch (JSONException e) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            }
        }
        String str4 = str3;
        HashMap hashMap = new HashMap();
        if (packageName != null) {
            hashMap.put("packageName", packageName);
        }
        // The key and the value are the same literal, so this header acts as a marker.
        hashMap.put("wrapped", "wrapped");
        // As written, the "otp" header carries initParams.videoId and the "videoId" header carries
        // initParams.sessionId.
        String str5 = initConfig.initParams.videoId;
        if (str5 != null) {
            hashMap.put("otp", str5);
        }
        String str6 = initConfig.initParams.extraToken;
        if (str6 != null) {
            hashMap.put("playbackInfo", str6);
        }
        String str7 = initConfig.playerViewId;
        if (str7 != null) {
            hashMap.put("playerViewId", str7);
        }
        String str8 = initConfig.initParams.sessionId;
        if (str8 != null) {
            hashMap.put("videoId", str8);
        }
        hashMap.put("l3EnforcementValue", z ? "true" : "false");
        String str9 = initConfig.integrityCloudId;
        if (str9 != null) {
            hashMap.put("integrityCloudId", str9);
        }
        if (savedHref != null) {
            hashMap.put("href", savedHref);
        }
        if (str != null) {
            hashMap.put("userAgent", str);
        }
        if (str4 != null) {
            hashMap.put("fallbackLicenseServerArray", str4);
        }
        // The header map is sent with license requests made for this item.
        return new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(str2).setLicenseRequestHeaders(hashMap).build();
    }

    /**
     * Same headers as the online variant minus href, integrity ID and fallback servers, plus
     * marker headers, a fixed user agent and the stored key set ID, so keys are restored from the
     * key set instead of fetched fresh.
     */
    public final MediaItem.DrmConfiguration buildOfflineDrmConfiguration(byte[] bArr, String str, SecurityLevel securityLevel) {
        byte[] bArr2 = bArr;
        boolean z;
        UUID uuid = C.WIDEVINE_UUID;
        String packageName = VdoUtils.getPackageName2(this.context);
        if (securityLevel == SecurityLevel.L3) {
            z = true;
        } else {
            z = this.session.responseJson != null && VdoUtils.isAl3Enforced(this.session.responseJson);
        }
        HashMap hashMap = new HashMap();
        if (packageName != null) {
            hashMap.put("packageName", packageName);
        }
        hashMap.put("failOnKeyRequestWithExpiry", "failOnKeyRequestWithExpiry");
        hashMap.put("wrapped", "wrapped");
        String str2 = this.session.initParams.videoId;
        if (str2 != null) {
            hashMap.put("otp", str2);
        }
        String str3 = this.session.initParams.extraToken;
        if (str3 != null) {
            hashMap.put("playbackInfo", str3);
        }
        String str4 = this.session.playerViewId;
        if (str4 != null) {
            hashMap.put("playerViewId", str4);
        }
        String str5 = this.session.initParams.sessionId;
        if (str5 != null) {
            hashMap.put("videoId", str5);
        }
        hashMap.put("l3EnforcementValue", z ? "true" : "false");
        hashMap.put("userAgent", "VdoDash");
        hashMap.put("offlinePlayback", "offlinePlayback");
        return new MediaItem.DrmConfiguration.Builder(uuid).setLicenseUri(str).setLicenseRequestHeaders(hashMap).setKeySetId(bArr2).build();
    }

    /**
     * The title is required and throws if absent, while a missing description becomes "NA".
     * Duration is a string of whole seconds scaled to milliseconds: "125" gives 125000, and a
     * non-integer throws NumberFormatException.
     */
    public final void parseManifestMetadata(String str) throws JSONException {
        JSONObject jSONObject = new JSONObject(str);
        this.mediaTitle = jSONObject.getString("title");
        this.mediaDescription = jSONObject.has("description") ? jSONObject.getString("description") : "NA";
        this.duration = Integer.parseInt(jSONObject.getString("duration")) * 1000;
    }

    /**
     * Returns null when no href has been stored, and the online configuration then omits the
     * header.
     */
    public final String getSavedHref() {
        return this.context.getSharedPreferences("VdoZenPlayerSharedPreference", Context.MODE_PRIVATE).getString("href", null);
    }

    /**
     * Leaves any default handler already installed in place, so the shared store is set only if
     * nothing else claimed the slot.
     */
    public final void installCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    public void loadSession(PlaybackHost.InitConfig initConfig) {
        String str;
        try {
            parseManifestMetadata(initConfig.responseJson);
            MediaMetadata2 mediaMetadata22 = new MediaMetadata2(initConfig.responseJson);
            try {
                // Clearing first stops captions from an earlier session from piling up, since only
                // inactive sessions reload them here.
                this.captions.clear();
                if (initConfig.connectionState.isInactive()) {
                    mediaMetadata22.loadCaptions(this.captions);
                }
            } catch (JSONException e) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e));
            }
            if (initConfig.connectionState.isInactive()) {
                this.manifestPath = mediaMetadata22.getManifestUrl("dash");
            }
            str = mediaMetadata22.getPlaybackUrl();
        } catch (JSONException | NumberFormatException e4) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e4));
            String message = ErrorMessages.getMessage(3100);
            LoadError loadError = new LoadError(e4.getClass().getSimpleName(), -1, null, e4.getMessage());
            this.mainHandler.obtainMessage(1, new PlaybackError(3100, message, loadError)).sendToTarget();
            return;
        }
        // Active sessions use the session ID as cache key. Their host JSON supplies the local
        // manifest path and the key set, except while buffering, when the license server base is
        // derived from the playback URL instead.
        if (initConfig.connectionState.isActive()) {
            try {
                this.cacheKey = initConfig.initParams.sessionId;
                // When not buffering, the playback URL is used whole as the license URI;
                // getBaseUrl only trims it while buffering.
                this.licenseUri = initConfig.connectionState.isBuffering() ? getBaseUrl(str) : str;
                this.manifestPath = initConfig.connectionState.isBuffering() ? "" : new JSONObject(initConfig.host).getString("ext_manf");
                Download download = initConfig.download;
                if (download != null) {
                    this.downloadRequest = download.request;
                }
                if (!initConfig.connectionState.isBuffering()) {
                    // Flag 0 is Base64.DEFAULT, and malformed Base64 raises
                    // IllegalArgumentException, which the catch below turns into 4101.
                    this.offlineKeySetId = Base64.decode(new JSONObject(initConfig.host).getString("ext_k"), 0);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e3) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e3));
                String message = ErrorMessages.getMessage(4101);
                LoadError loadError = new LoadError(e3.getClass().getSimpleName(), -1, null, e3.getMessage());
                this.mainHandler.obtainMessage(1, new PlaybackError(4101, message, loadError)).sendToTarget();
                return;
            }
        } else {
            try {
                // Inactive sessions take the cache key from the decoded extra token and the
                // license server base from the playback URL.
                this.cacheKey = VdoUtils.decodeVideoId(initConfig.initParams.extraToken);
                this.licenseUri = getBaseUrl(str);
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e5) {
                VdoUtils.logError("VdoDash", Log.getStackTraceString(e5));
                String message = ErrorMessages.getMessage(4101);
                LoadError loadError = new LoadError(e5.getClass().getSimpleName(), -1, null, e5.getMessage());
                this.mainHandler.obtainMessage(1, new PlaybackError(4101, message, loadError)).sendToTarget();
                return;
            }
        }
        VdoUtils.logDebug("VdoDash", "[" + this.manifestPath + ", " + this.licenseUri + "]");
        // The media info type is 2 for active sessions and 1 for inactive ones.
        int i = initConfig.connectionState.isActive() ? 2 : 1;
        this.mediaInfo = new MediaInfo(i, this.cacheKey, this.mediaTitle, this.mediaDescription, this.duration);
        installCookieHandler();
        try {
            MediaMetadata2 mediaMetadata23 = new MediaMetadata2(initConfig.responseJson);
            Download download = initConfig.download;
            // Without a download there is no scrub path, and an empty string is passed on.
            String scrubPath = download != null ? DownloadStatus.getScrubPath(download) : "";
            VdoInitParams initParams = initConfig.initParams;
            this.playerOption = mediaMetadata23.buildPlayerOption(initParams.sessionId, initParams.headers, scrubPath);
        } catch (Exception e2) {
            VdoUtils.logError("VdoDash", Log.getStackTraceString(e2));
            this.playerOption = new PlayerOption();
        }
        // Sent only after all earlier steps succeeded, because every failure path above returns
        // before reaching it.
        this.mainHandler.obtainMessage(2).sendToTarget();
    }

    @Override
    public void stop() {
        // The superclass stops first, then the per-session state is dropped so a later loadSession
        // cannot reuse a stale manifest, license URI or key set.
        super.stop();
        this.manifestPath = null;
        this.licenseUri = null;
        this.offlineKeySetId = null;
        this.downloadRequest = null;
    }

    @Override
    public PlayerOption getPlayerOption() {
        // Holds whatever loadSession last set, either parsed options or the default fallback.
        return this.playerOption;
    }
}
