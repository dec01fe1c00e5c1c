/*
 * Plays HLS streams by first loading per-playback metadata on a private network thread and then
 * building a playlist media item from it. loadSession reloads captions, installs the shared cookie
 * manager when no default handler exists, builds player options and posts loadMetadata to the
 * network thread. fetchHlsMeta decodes the Base64 JSON reply, stores the stream URL, title,
 * duration and media info, hands watermarks to the main thread, stores cookies, and sends message
 * 2 on success or message 1 with a PlaybackError. createMediaItem then reads mediaUrl and
 * captions, toPlaybackError maps player failures to SDK codes, and stop and dispose clear state.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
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
import com.ralronia.aegis.core.fetch.DataFetcher;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.network.SecurityLevel;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.offline.DownloadStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on state inherited from ExoVdoPlayer (mainHandler, captions, session, playerOption,
 * analyticsLogger), several fields of which fetchHlsMeta writes from the network thread.
 */
public final class HlsPlaybackController extends ExoVdoPlayer {

    private static final String TAG = "VdoHls";

    /**
     * Started in the constructor and quit in dispose, so each instance owns one thread for its
     * whole life.
     */
    public final HandlerThread networkThread = new HandlerThread("VdoHls:NetworkThread");
    /**
     * Bound to networkThread's looper in the constructor, so work posted here, such as
     * loadMetadata from loadSession, runs off the main thread.
     */
    public final Handler networkHandler;

    /**
     * Stream URL taken from the url field of the decoded metadata; createMediaItem parses it and
     * stop resets it to null.
     */
    public String mediaUrl;
    /**
     * Decoded metadata JSON as text, also sent to the analytics sink as the hlsMeta event; stop
     * resets it.
     */
    public String hlsMetaJson;

    /**
     * Shared by every instance; installCookieHandler makes it the process-wide default only when
     * no default handler exists, and storeCookies writes metadata cookies into it.
     */
    public static final java.net.CookieManager sharedCookieManager = new java.net.CookieManager();
    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        sharedCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public HlsPlaybackController(Context context, Player player, SurfaceView renderSurface,
            AnalyticsSink analyticsLogger) {
        super(context, player, renderSurface, analyticsLogger);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // running; the handler is then built on that looper.
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper());
    }

    /**
     * Decodes the Base64 body, parses it as JSON and returns its message string; any failure,
     * including a missing key, yields null so fetchHlsMeta falls back to the stock text for the
     * code.
     */
    public static String extractErrorMessage(String responseBody) {
        try {
            String decoded = new String(Base64.decode(responseBody, Base64.DEFAULT));
            JSONObject errorBody = new JSONObject(decoded);
            return errorBody.getString("message");
        } catch (Exception ignored) {
            return null;
        }
    }

    private void installCookieHandler() {
        // An existing default handler is left in place, so cookies only go to sharedCookieManager
        // when nothing was installed first.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(sharedCookieManager);
        }
    }

    @Override
    public MediaItem createMediaItem(Handler mainHandler, String drmWidevineUrl,
            SecurityLevel drmSecurityLevel) {
        // mediaUrl comes from fetchHlsMeta on the network thread, so the item reflects the last
        // successful metadata load.
        Uri uri = Uri.parse(mediaUrl);

        // The media ID is the session's connection label and the MIME type is fixed to M3U8, so
        // the player chooses its HLS source without probing the URL.
        MediaItem mediaItem =
                new MediaItem.Builder().setMediaId(session.connectionState.getLabel()).setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build();

        if (captions.isEmpty()) {
                return mediaItem;
        }

        try {
            List<MediaItem.SubtitleConfiguration> subtitleConfigs = new ArrayList<>();
            // Every caption is side-loaded as WebVTT, keeping its language and label.
            for (Caption caption : captions) {
                Uri subUri = Uri.parse(caption.getUrl());
                String cLabel = caption.getLabel();
                String cLang = caption.getLang();
                String mime = MimeTypes.TEXT_VTT;
                subtitleConfigs.add(
                        new MediaItem.SubtitleConfiguration.Builder(subUri)
                                .setMimeType(mime)
                                .setLanguage(cLang)
                                .setLabel(cLabel)
                                .build());
            }

            return mediaItem.buildUpon().setSubtitleConfigurations(subtitleConfigs).build();
        } catch (Exception e) {
            VdoUtils
                    .logError(TAG, Log.getStackTraceString(e));
            return mediaItem;
        }
    }

    @Override
    public void prepareSource() {}

    @Override
    public PlaybackError toPlaybackError(PlaybackException error) {
        int vdoErrorCode;
        LoadError epError;
        String errorCategory;

        // The cast assumes the player reports ExoPlaybackException; its type selects one of three
        // mapping branches.
        ExoPlaybackException exoError = (ExoPlaybackException) error;
        switch (exoError.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                Exception sourceError = exoError.getSourceException();
                // HTTP failures are split by whether the URL contains m3u8 and by status class: a
                // 404 on a playlist URL gives 5132, while a 503 on any other URL gives 5113.
                if (sourceError instanceof HttpDataSource.HttpDataSourceException) {

                    String url = null;
                    // A missing data spec or URI leaves url null, which routes to the non-playlist
                    // codes.
                    try {
                        HttpDataSource.HttpDataSourceException hdse =
                                (HttpDataSource.HttpDataSourceException) sourceError;
                        url = hdse.dataSpec.uri.toString();
                    } catch (NullPointerException ignored) {
                    }

                    // Stays -1 unless the server answered with a status, so failures without a
                    // response land in 5130 or 5114.
                    int responseCode = -1;
                    if (sourceError instanceof HttpDataSource.InvalidResponseCodeException) {
                        responseCode = ((HttpDataSource.InvalidResponseCodeException) sourceError).responseCode;
                    }

                    if (url != null && url.contains("m3u8")) {
                        if (responseCode >= 400 && responseCode < 500) {
                            vdoErrorCode = 5132;
                        } else if (responseCode >= 500 && responseCode < 600) {
                            vdoErrorCode = 5133;
                        } else {
                            vdoErrorCode = 5130;
                        }
                    } else {
                        if (responseCode >= 400 && responseCode < 500) {
                            vdoErrorCode = 5112;
                        } else if (responseCode >= 500 && responseCode < 600) {
                            vdoErrorCode = 5113;
                        } else {
                            vdoErrorCode = 5114;
                        }
                    }
                    errorCategory = "source";
                    epError = new LoadError(errorCategory, responseCode, url,
                            sourceError != null ? Log.getStackTraceString(sourceError) : null);
                } else {
                    // Non-HTTP source errors: a ParserException gives 6130, anything else 5110.
                    if (sourceError instanceof ParserException) {
                        vdoErrorCode = 6130;
                    } else {
                        vdoErrorCode = 5110;
                    }
                    errorCategory = "source";
                    int responseCode = -1;
                    epError = new LoadError(errorCategory, responseCode, null,
                            sourceError != null ? Log.getStackTraceString(sourceError) : null);
                }
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                Exception rendererError = exoError.getRendererException();
                // A decoder that fails to initialize gets its own code, 6122; other renderer
                // failures share 6120.
                if (rendererError instanceof MediaCodecRenderer.DecoderInitializationException) {
                    vdoErrorCode = 6122;
                } else {
                    vdoErrorCode = 6120;
                }
                errorCategory = "renderer";
                int responseCode = -1;
                epError = new LoadError(errorCategory, responseCode, null,
                        rendererError != null ? Log.getStackTraceString(rendererError) : null);
                break;
            default:
                Exception unexpectedError = exoError.getUnexpectedException();
                // Unexpected errors that isSurfaceError accepts get 6121, the rest 6101.
                if (isSurfaceError(unexpectedError)) {
                    vdoErrorCode = 6121;
                } else {
                    vdoErrorCode = 6101;
                }
                errorCategory = "unexpected";
                epError = new LoadError(errorCategory, -1, null,
                        unexpectedError != null ? Log.getStackTraceString(unexpectedError) : null);
                break;
        }

        // Logs the LoadError and the full stack trace, then looks up the user-facing message by
        // code.
        VdoUtils.logError(TAG, "epError: "
                + epError + "--" + Log.getStackTraceString(exoError));
        String vdoMessage = ErrorMessages.getMessage(vdoErrorCode);
        return new PlaybackError(vdoErrorCode, vdoMessage, epError);
    }

    @Override
    public void dispose() {
        // The parent is disposed first; quit then stops the network looper and drops any
        // loadMetadata still queued.
        super.dispose();
        networkThread.quit();
    }

    public final void storeCookies(Map<String, List<String>> headerFields) {
        // Null headers or no Set-Cookie entry leave the store unchanged.
        if (headerFields == null) return;

        // The cast relies on the default handler being a CookieManager, as it is when
        // installCookieHandler installed sharedCookieManager.
        CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
        List<String> cookies = headerFields.get("Set-Cookie");
        if (cookies == null) return;
        for (String cookieStr : cookies) {
            // Only the first cookie parsed from each header line is kept, and it is stored under a
            // null URI rather than tied to the request URL.
            HttpCookie cookie = HttpCookie.parse(cookieStr).get(0);
            cookieManager.getCookieStore().add(null, cookie);
        }
    }

    public final void dispatchWatermarks(final WatermarkConfig[] watermarks) {
        // Runs on the main thread via parseAnnotations; when the listener reference yields null
        // the watermarks are dropped.
        final PlaybackHost.TrackListener listener = (PlaybackHost.TrackListener) trackListenerRef.get();
        if (listener != null) {
            listener.onTracksAvailable(watermarks);
        }
    }

    /**
     * Runs on the network thread. Network failures and unreadable meta (JSON, or a duration that
     * is not a whole number) become distinct SDK codes (5124, 3100) posted to the main handler as message 1, and nothing propagates to the caller.
     */
    public final void loadMetadata(PlaybackHost.InitConfig config) {
        // The one-time password from the init params keys the metadata request.
        String otp = config.initParams.otp;

        try {
            // fetchHlsMeta sends its own success or HTTP-status message, so a normal return needs
            // nothing more here.
            fetchHlsMeta(otp);
            return;
        } catch (IOException e) {
            VdoUtils.logError(TAG, "meta data error: " + Log.getStackTraceString(e));
            // An I/O failure while fetching or reading the metadata is reported as 5124 with the
            // exception message as detail.
            int errorCode = 5124;
            String vdoError = ErrorMessages.getMessage(errorCode);
            LoadError epError = new LoadError("IOException", -1, null, e.getMessage());
            mainHandler.obtainMessage(1, new PlaybackError(errorCode, vdoError, epError)).sendToTarget();
        } catch (JSONException | NumberFormatException e) {
            VdoUtils.logError(TAG, "meta data error: " + Log.getStackTraceString(e));
            // Malformed JSON, a missing required key or a non-integer duration all report 3100,
            // recording the exception class name.
            int errorCode = 3100;
            String vdoError = ErrorMessages.getMessage(errorCode);
            LoadError epError = new LoadError(e.getClass().getSimpleName(), -1, null, e.getMessage());
            mainHandler.obtainMessage(1, new PlaybackError(errorCode, vdoError, epError)).sendToTarget();
        }
    }

    /**
     * GETs the metadata for the given OTP; on HTTP 200 it fills the media fields and sends message
     * 2, and any other status becomes a PlaybackError sent as message 1. I/O and JSON failures
     * propagate to loadMetadata.
     */
    public final void fetchHlsMeta(String otp) throws IOException, JSONException {
        int responseCode;

        String strUrl = "https://meta.example/a/?p=hls&o=" + otp;

        URL url = new URL(strUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        // getResponseCode sends the request; its status picks the success or failure branch below.
        responseCode = con.getResponseCode();

        VdoUtils.logDebug(TAG, "response code = " + responseCode);

        if (responseCode == HttpURLConnection.HTTP_OK) { // success

            BufferedReader in =
                    new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();

            // Line breaks are dropped as lines are joined, and the Base64 text is then decoded as
            // one string.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String responseDecoded =
                    new String(Base64.decode(response.toString(), Base64.DEFAULT));

            VdoUtils.logDebug("response_decoded",
                    responseDecoded);

            // The decoded JSON is stored before parsing, so hlsMetaJson is set even if parsing
            // below then fails.
            hlsMetaJson = responseDecoded;
            JSONObject jsonObject = new JSONObject(responseDecoded);

            // url, id, title and duration are required and throw JSONException when absent; only
            // description has a default, NA.
            String targetUrl = jsonObject.getString("url");

            VdoUtils.logDebug("targetUrl", targetUrl);

            this.mediaUrl = targetUrl;
            cacheKey = jsonObject.getString("id");

            mediaTitle = jsonObject.getString("title");
            mediaDescription = jsonObject.has("description") ? jsonObject.getString("description")
                    : "NA";

            // The duration arrives as whole seconds in a string, for example "125" becomes 125000
            // ms. A fractional value such as "125.5" fails parseInt, which loadMetadata reports as 3100.
            int durationInMillis = 1000 * Integer
                    .parseInt(jsonObject.getString("duration"));

            this.duration = durationInMillis;

            mediaInfo = new MediaInfo(1, cacheKey, mediaTitle, mediaDescription,
                    durationInMillis);

            // parse annotations
            try {
                // Annotation errors are logged and swallowed so a bad watermark spec does not
                // block the success message.
                if (jsonObject.has("annotations")) {
                    String annotations = jsonObject.getString("annotations");
                    parseAnnotations(annotations);
                }
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }

            // send hlsMeta
            try {
                // Analytics failures are contained the same way.
                reportHlsMeta(hlsMetaJson);
            } catch (Exception e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }

            // Cookies are stored only after a 200, before the main thread is told to proceed.
            Map<String, List<String>> headerFields = con.getHeaderFields();
            storeCookies(headerFields);

            mainHandler.obtainMessage(2).sendToTarget();
        } else { // failure

            VdoUtils.logDebug(TAG, "meta call failed: " + responseCode);

            // The error body, or the fixed text metaError when there is none or it cannot be read,
            // becomes the detail of the LoadError below.
            InputStream errorStream = con.getErrorStream();
            String responseContent;
            try {
                // An error status with no body has no error stream.
                responseContent = errorStream != null ? DataFetcher.readStream(errorStream) : "metaError";
            } catch (IOException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
                responseContent = "metaError";
            }

            int errorCode;
            String debugMessage = null;

            // Only 4xx replies try to extract a server message, so a 404 with a readable body
            // shows that message under 5122, while a 503 or an odd status such as 204 uses the
            // stock text for 5123 or 5120.
            if (responseCode >= 400 && responseCode < 500) {
                errorCode = 5122;
                debugMessage = extractErrorMessage(responseContent);
            } else if (responseCode >= 500 && responseCode < 600) {
                errorCode = 5123;
            } else {
                errorCode = 5120;
            }

            // Covers 5xx, other statuses and 4xx bodies that could not be decoded.
            if (debugMessage == null) {
                debugMessage = ErrorMessages.getMessage(errorCode);
            }

            LoadError epError = new LoadError("metaError", responseCode, strUrl, responseContent);
            mainHandler.obtainMessage(1,
                    new PlaybackError(errorCode, debugMessage, epError)).sendToTarget();
        }
    }

    public final void reportHlsMeta(final String hlsMetaJson) {
        // Without a sink the event is skipped.
        if (analyticsLogger != null) {
            analyticsLogger.addEventWithPayload("hlsMeta", hlsMetaJson);
        }
    }

    public final void parseAnnotations(String annotations) throws JSONException {
        WatermarkConfig[] watermarks = VdoUtils.parseWatermarks(annotations);
        // An empty watermark list posts nothing; otherwise delivery moves to the main thread,
        // since this runs on the network thread.
        if (watermarks.length == 0) {
            return;
        }
        mainHandler.post(() -> dispatchWatermarks(watermarks));
    }

    @Override
    public PlayerOption getPlayerOption() {
        return playerOption;
    }

    @Override
    public void loadSession(PlaybackHost.InitConfig config) {
        try {
            // Captions are reset each session and reloaded from the init response only when the
            // connection state is inactive; a JSON error leaves the list empty.
            captions.clear();
            if (config.connectionState.isInactive()) {
                MediaMetadata2 meta = new MediaMetadata2(config.responseJson);
                meta.loadCaptions(captions);
            }
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }

        // Runs before the metadata request is posted, so storeCookies finds a default handler to
        // cast.
        installCookieHandler();

        try {
            MediaMetadata2 meta = new MediaMetadata2(config.responseJson);
            // When a download is attached its scrub path is passed, otherwise an empty string.
            String scrubPath = config.download != null
                    ? DownloadStatus.getScrubPath(config.download)
                    : "";
            playerOption = meta.buildPlayerOption(config.initParams.sessionId, config.initParams.headers, scrubPath);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            // Any failure falls back to default options, so playerOption is always replaced and
            // never carries values from an earlier session.
            playerOption = new PlayerOption();
        }

        // The result returns to the main handler as message 1 or 2.
        networkHandler.post(() -> loadMetadata(config));
    }

    @Override
    public void stop() {
        super.stop();
        // Clears this playback's metadata so a later session cannot reuse its stream URL.
        mediaUrl = null;
        hlsMetaJson = null;
    }
}
