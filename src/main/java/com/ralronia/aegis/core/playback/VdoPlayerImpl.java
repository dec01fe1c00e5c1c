/*
 * Concrete ExoVdoPlayer that turns a session response into an HLS playback. loadSession parses
 * title, description, duration, captions, manifest URL, cache key, media info and player option
 * into inherited fields. It then posts message 2 to mainHandler, or message 1 carrying a
 * PlaybackError and returns early. createMediaItem later reads mediaUrl and captions to build an
 * M3U8 item with side-loaded VTT subtitles, so loadSession must run first. toPlaybackError turns
 * player failures into numeric process ids with a LoadError for reporting. stop clears mediaUrl.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.network.SecurityLevel;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class VdoPlayerImpl extends ExoVdoPlayer {

    private static final String TAG = "VdoNonSecure";

    /**
     * Process-wide cookie store that accepts cookies only from the server that sent them.
     * installCookieHandler makes it the default.
     */
    public static final CookieManager cookieManager;

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public String mediaUrl;


    public VdoPlayerImpl(Context context, Player player, SurfaceView surfaceView, AnalyticsSink analyticsSink) {
        super(context, player, surfaceView, analyticsSink);
    }

    /**
     * Maps the five listed MediaCodec crypto error codes to 6190 through 6194 in order; any other
     * crypto code becomes 6196.
     */
    private static int toCryptoErrorCode(MediaCodec.CryptoException exception) {
        final int errorCode;
        switch (exception.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                errorCode = 6190;
                break;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                errorCode = 6191;
                break;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                errorCode = 6192;
                break;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                errorCode = 6193;
                break;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                errorCode = 6194;
                break;
            default:
                errorCode = 6196;
                break;
        }
        return errorCode;
    }

    /**
     * Duration arrives as a string of seconds and is stored in milliseconds, so "125" becomes
     * 125000. Values above 2147483 seconds overflow int. A missing title or duration throws
     * JSONException and a non-numeric duration throws NumberFormatException; loadSession maps both
     * to 3100. A missing description becomes "NA".
     */
    private void parseMediaInfo(String sessionResponse) throws JSONException {
        JSONObject jsonObject = new JSONObject(sessionResponse);
        mediaTitle = jsonObject.getString("title");
        mediaDescription = jsonObject.has("description") ? jsonObject.getString("description") : "NA";
        duration = Integer.parseInt(jsonObject.getString("duration")) * 1000;
    }

    private void installCookieHandler() {
        // Installs the manager only when no default handler exists, so a handler set elsewhere is
        // kept.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    public MediaItem createMediaItem(Handler handler, String sessionResponse, SecurityLevel securityLevel) {
        // mediaUrl is set by loadSession and reset to null by stop, so this needs a loadSession
        // after any stop.
        Uri uri = Uri.parse(mediaUrl);
        // The connection state's label becomes the media id, and the MIME type is forced to HLS
        // whatever the URL looks like.
        final MediaItem.Builder builder = new MediaItem.Builder()
                .setMediaId(session.connectionState.getLabel())
                .setUri(uri)
                .setMimeType(MimeTypes.APPLICATION_M3U8);

        if (!captions.isEmpty()) {
            // Any exception while building subtitles is logged, and the item is then built with no
            // subtitles at all, not only without the failing one.
            try {
                List<MediaItem.SubtitleConfiguration> subtitleConfigurations = new ArrayList<>();
                for (Caption caption : captions) {
                    Uri subtitleUri = Uri.parse(caption.getUrl());
                    MediaItem.SubtitleConfiguration subtitle =
                            new MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                                    .setMimeType(MimeTypes.TEXT_VTT)
                                    .setLanguage(caption.getLang())
                                    .setLabel(caption.getLabel())
                                    .build();
                    subtitleConfigurations.add(subtitle);
                }
                return builder.setSubtitleConfigurations(subtitleConfigurations).build();
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
        return builder.build();
    }

    @Override
    public PlaybackError toPlaybackError(PlaybackException error) {

        // Requires every error passed in to be an ExoPlaybackException; any other
        // PlaybackException subtype throws ClassCastException here.
        ExoPlaybackException exoError = (ExoPlaybackException) error;

        int processId;
        Throwable epErrorCause;

        String type;
        switch (exoError.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                type = "source";
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                type = "renderer";
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
            default:
                type = "unexpected";
        }

        // host holds the full request URI string when one is known. responseCode stays -1 when no
        // HTTP status was received.
        String host = null;
        int responseCode = -1;

        if (exoError.type == ExoPlaybackException.TYPE_SOURCE) {
            Throwable source = exoError.getSourceException();
            if (source instanceof HttpDataSource.HttpDataSourceException) {
                try {
                    HttpDataSource.HttpDataSourceException exception =
                            (HttpDataSource.HttpDataSourceException) source;
                    // A null dataSpec or uri raises NullPointerException, which is swallowed so
                    // host stays null.
                    host = exception.dataSpec.uri.toString();
                } catch (NullPointerException ignored) {
                }

                if (source instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) source).responseCode;
                }

                // playlist requests are told apart from segment requests by the request URI
                if (host != null && host.contains("m3u8")) {
                    // For a URI containing "m3u8", a 404 gives 5132, a 503 gives 5133 and no
                    // status (-1) gives 5130. For other URIs the same cases give 5112, 5113 and
                    // 5114. A null host always takes the second group.
                    if (responseCode >= 400 && responseCode < 500) {
                        processId = 5132;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        processId = 5133;
                    } else {
                        processId = 5130;
                    }
                } else {
                    if (responseCode >= 400 && responseCode < 500) {
                        processId = 5112;
                    } else if (responseCode >= 500 && responseCode < 600) {
                        processId = 5113;
                    } else {
                        processId = 5114;
                    }
                }

            } else if (source instanceof ParserException) {
                // Malformed media or playlist data maps to 6130, a missing file to 5162, and any
                // other source failure to 5110.
                processId = 6130;
            } else if (source instanceof FileNotFoundException) {
                processId = 5162;
            } else {
                processId = 5110;
            }
            epErrorCause = source;
        } else if (exoError.type == ExoPlaybackException.TYPE_RENDERER) {
            Throwable rendererError = exoError.getRendererException();
            // Crypto failures get per-reason codes; decoder initialization failures get 6122 and
            // other renderer failures get 6120.
            if (rendererError instanceof MediaCodec.CryptoException) {
                processId = toCryptoErrorCode((MediaCodec.CryptoException) rendererError);
            } else if (rendererError instanceof MediaCodecRenderer.DecoderInitializationException) {
                processId = 6122;
            } else {
                processId = 6120;
            }
            epErrorCause = rendererError;
        } else {
            // Unexpected errors that isSurfaceError recognizes map to 6121, and all others map to
            // 6101.
            epErrorCause = exoError.getUnexpectedException();
            if (isSurfaceError(epErrorCause)) {
                processId = 6121;
            } else {
                processId = 6101;
            }
        }

        // The cause's stack trace is attached when a cause exists; otherwise the detail is null.
        LoadError loadError = new LoadError(type, responseCode, host,
                epErrorCause != null ? Log.getStackTraceString(epErrorCause) : null);
        VdoUtils.logError(TAG, "epError: " + loadError.toString() +"--"+ Log.getStackTraceString(exoError));
        // The user-facing message is looked up from the same process id reported in the
        // PlaybackError.
        String errorMsg = ErrorMessages.getMessage(processId);
        PlaybackError playbackError = new PlaybackError(processId, errorMsg, loadError);
        return playbackError;
    }

    @Override
    public void prepareSource() {

    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void loadSession(PlaybackHost.InitConfig initConfig) {
        try {
            // Media info is parsed first. A failure here sends error 3100 and returns before
            // mediaUrl, cacheKey or playerOption are set.
            parseMediaInfo(initConfig.responseJson);
            MediaMetadata2 metadata = new MediaMetadata2(initConfig.responseJson);
            try {
                // Clearing first keeps captions from a previous session from piling up.
                captions.clear();
                // Captions are skipped only when usePlaybackInfo is set and the connection state
                // is not dismissed. A caption parse error is only logged, and loading continues
                // without captions.
                boolean captionsFiltered = initConfig.initParams.usePlaybackInfo && !initConfig.connectionState.isDismissed();
                if (!captionsFiltered) {
                    metadata.loadCaptions(VdoPlayerImpl.this.captions);
                }
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            mediaUrl = metadata.getManifestUrl("h6");
        } catch (JSONException | NumberFormatException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            String errorMsg = ErrorMessages.getMessage(3100);
            LoadError loadError = new LoadError(e.getClass().getSimpleName(),
                    -1, null, e.getMessage());
            PlaybackError playbackError = new PlaybackError(3100, errorMsg, loadError);
            mainHandler.obtainMessage(1, playbackError).sendToTarget();
            return;
        }

        try {
            // A cacheKey that fails to decode from extraToken sends error 4101 and returns before
            // media info or the player option are built.
            cacheKey = VdoUtils.decodeVideoId(initConfig.initParams.extraToken);
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            String errorMsg = ErrorMessages.getMessage(4101);
            LoadError loadError = new LoadError(e.getClass().getSimpleName(),
                    -1, null, e.getMessage());
            PlaybackError playbackError = new PlaybackError(4101, errorMsg, loadError);
            mainHandler.obtainMessage(1, playbackError).sendToTarget();
            return;
        }

        // Uses the same condition as the caption filter: type 2 when playback info is used and the
        // connection state is not dismissed, otherwise type 1.
        int mediaInfoType = initConfig.initParams.usePlaybackInfo && !initConfig.connectionState.isDismissed() ? 2 : 1;
        mediaInfo = new MediaInfo(mediaInfoType, cacheKey, mediaTitle, mediaDescription, duration);

        installCookieHandler();

        try {
            MediaMetadata2 metadata = new MediaMetadata2(initConfig.responseJson);
            String drmPath = "";
            // The DRM path stays an empty string unless a download is supplied.
            if (initConfig.download != null) {
                drmPath = DownloadStatus.getScrubPath(initConfig.download);
            }
            playerOption = metadata.buildPlayerOption(initConfig.initParams.sessionId, initConfig.initParams.headers, drmPath);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            playerOption = new PlayerOption();
        }
        // Reached only on the success path; both earlier failures post message 1 and return.
        mainHandler.obtainMessage(2).sendToTarget();
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing the URL means another loadSession must run before a new media item can be
        // built.
        mediaUrl = null;
    }

    @Override
    public PlayerOption getPlayerOption() {
        return playerOption;
    }

}
