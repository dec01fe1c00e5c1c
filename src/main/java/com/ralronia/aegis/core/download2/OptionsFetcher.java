/*
 * Builds DownloadOptions for one media item asynchronously and reports them, or an
 * ErrorDescription, to an OptionsDownloader.Callback through the Handler created in start. start
 * stores the inputs and posts fetchOptions to the worker thread. initParser then runs
 * parseManifestType on a short-lived thread, which checks for DASH support and posts extractTracks
 * to the main looper. extractTracks resolves the manifest URL and hands it to TrackExtractor,
 * whose onTracksReady or onError callback assembles DetailedDownloadOptions or an error code.
 * start, stop and the two notify methods share the instance lock, so after stop clears the
 * callback, later results are dropped.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ralronia.aegis.core.dash.DashManifests;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloader for obtaining media {@link DownloadOptions}
 */
public final class OptionsFetcher implements TrackExtractor.Listener {

    private static final String LOG_TAG = "DOptF";
    

    /**
     * Opaque value that is decoded for the video id and embedded in the encoded licence request.
     */
    public String playbackInfo;
    /**
     * Chooses the "jwt" or "otp" field in encodeRequest and is also stored in the licence token
     * JSON.
     */
    public String jwtOrOtp; // jwt or otp
    public String customPlayerId;
    public String metaJson;

    // metadata parsers
    public MediaMetadata2 manifestParser;

    // listener
    public OptionsDownloader.Callback callback = null;

    // utils
    public Context appContext;
    /**
     * Started by the instance initializer, so each instance owns a running worker thread from
     * construction until stop quits it.
     */
    public final HandlerThread workerThread = new HandlerThread("OpF");
    public final Handler workerHandler;
    public Handler mainHandler;

    {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * For a non-JWT "abc" the JSON is {"otp":"abc","playbackInfo":...}; its UTF-8 bytes are
     * Base64-encoded in URL-safe form without line breaks. A null token throws
     * IllegalArgumentException.
     */
    public static String encodeRequest(String playbackInfo, String jwtOrOtp)
    throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject();
        if (jwtOrOtp != null && VdoUtils.isJwt(jwtOrOtp)) {
            json.put("jwt", jwtOrOtp);
        } else if (jwtOrOtp != null) {
            json.put("otp", jwtOrOtp);
        } else {
            throw new IllegalArgumentException();
        }
        json.put("playbackInfo", playbackInfo);
        String encodedRequest = json.toString();
        byte[] jsonBytes = encodedRequest.getBytes("UTF-8");
        int encodingOptions = Base64.NO_WRAP | Base64.URL_SAFE;
        return Base64.encodeToString(jsonBytes, encodingOptions);
    }

    /**
     * mainHandler is null until start runs, so errors can only be reported after start.
     */
    public final void failWith(final ErrorDescription error, final Throwable exception) {
        // report the error via handler
        mainHandler.post(() -> notifyError(error));
    }

    public final void postOptions(final DownloadOptions options) {
        // post options to be notified via the invocation of the callback via handler
        mainHandler.post(() -> notifyOptions(options));
    }

    /**
     * Holding the same lock as stop means the callback cannot be cleared halfway through this
     * check and call.
     */
    public final void notifyOptions(DownloadOptions options) {
        synchronized (OptionsFetcher.this) {
            if (callback != null) { // in case stop() is called before the optionsReady callback is called
                callback.onOptionsReceived(options);
            }
        }
    }

    public final void notifyError(ErrorDescription errorDescription) {
        synchronized (OptionsFetcher.this) {
            if (callback != null) {
                callback.onOptionsNotReceived(errorDescription);
            }
        }
    }

    /**
     * Parses the manifest as required.
     */
    public final void fetchOptions() {
        // Only the MediaMetadata2 construction in initParser can fail here, because later steps
        // run on other threads. JSON, argument and encoding errors map to 3106, and other I/O
        // errors map to 5130.
        try {
            initParser();
        } catch (JSONException | IOException | IllegalArgumentException e) {
            VdoUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            int errorType = 5130;
            if (e instanceof JSONException || e instanceof IllegalArgumentException || e instanceof UnsupportedEncodingException) {
                errorType = 3106;
            }
            failWith(new ErrorDescription(errorType, ErrorMessages.getMessage(errorType), -1), e);
        }
    }

    public final void initParser() throws JSONException, IOException {
        manifestParser = new MediaMetadata2(metaJson);
        HandlerThread bgThread = new HandlerThread("bgThread");
        bgThread.start();

        Handler bgHandler = new Handler(bgThread.getLooper());
        bgHandler.post(this::parseManifestType);
        bgThread.quitSafely();
    }

    /**
     * A failure here is reported to the callback as bad meta (3106).
     */
    public final void parseManifestType() {
        try {
            String manifestType = findDashType(manifestParser);
            // Posts to the application's main looper rather than to mainHandler, so extractTracks
            // runs on the main thread even when start was called on another looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> this.extractTracks(manifestType));
        } catch (Exception e) {
            VdoUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            failWith(new ErrorDescription(3106, ErrorMessages.getMessage(3106), -1), e);
        }
    }

    /**
     * Returns "dash" only when the metadata lists it, has a playback URL and, for a DASH with a DRM
     * config, secure DRM is supported; otherwise null.
     */
    public final String findDashType(MediaMetadata2 parser) throws JSONException {
        // A JSONException while checking a "dash" entry only skips that entry, but a failure in
        // getTechs propagates; for techs ["hls","dash"] with a playback URL and no DRM config,
        // "dash" is returned.
        String selectedFormat = null;
        String[] supportedFormats = parser.getTechs();
        VdoUtils.logDebug(LOG_TAG, Arrays.toString(supportedFormats));

        for (String supportedFormat: supportedFormats) {
            if ("dash".equals(supportedFormat)) {
                try {
                    String playbackUrl = parser.getPlaybackUrl();
                    if (playbackUrl != null && (parser.getDashConfig() == null || VdoUtils.isSecureDrmSupported())) {
                        selectedFormat = supportedFormat;
                        break;
                    }
                } catch (JSONException e) {
                    // do nothing
                }
            }
        }
        return selectedFormat;
    }

    /**
     * Any result other than "dash" ends with 1222; a custom manifest built from the metadata and
     * token replaces the metadata URL when it is non-null, and any failure there is recorded and
     * the metadata URL is kept.
     */
    public final void extractTracks(String selectedFormat) {
        try {
            if (selectedFormat == null || !selectedFormat.equals("dash")) {
                failWith(new ErrorDescription(1222,
                        ErrorMessages.getMessage(1222), -1), null);
                return;
            }
            String dashManifestUrl = manifestParser.getManifestUrl(selectedFormat);
            try {
                String id = VdoUtils.decodeVideoId(playbackInfo);
                Uri customManifest = DashManifests.createManifest(appContext, id, metaJson, jwtOrOtp);
                if (customManifest != null) {
                    dashManifestUrl = customManifest.toString();
                }
            } catch (Exception e) {
                DbAdapter.getInstance(appContext).recordCrash(e, null, true);
                // fall back to the manifest url from the metadata
            }

            if (dashManifestUrl == null) {
                failWith(new ErrorDescription(3107,
                        ErrorMessages.getMessage(3107), -1), null);
                return;
            }

            // prepare track extractor
            TrackExtractor trackExtractor = new TrackExtractor();

            trackExtractor.prepareTracks(appContext, dashManifestUrl, this);
        } catch (Exception exception) {
            VdoUtils.logError(LOG_TAG, Log.getStackTraceString(exception));
            // Outside the manifest-building block, JSON errors map to 3106 and anything else maps
            // to 5130.
            int errorType = exception instanceof JSONException ? 3106 : 5130;
            failWith(new ErrorDescription(errorType, ErrorMessages.getMessage(errorType), -1), exception);
        }
    }

    /**
     * Must be called on a thread that has a Looper, because mainHandler is built from
     * Looper.myLooper() and every result is posted there. After stop the worker looper has quit,
     * so a later start posts nothing.
     */
    synchronized public void start(
            final Context context,
            final String playbackInfo,
            final String jwtOrOtp,
            final String metaJson,
            final String customPlayerId,
            final OptionsDownloader.Callback callback) {

        mainHandler = new Handler(Looper.myLooper());

        this.playbackInfo = playbackInfo;
        this.jwtOrOtp = jwtOrOtp;
        this.metaJson = metaJson;
        this.appContext = context;
        this.customPlayerId = customPlayerId;
        this.callback = callback;

        workerHandler.post(this::fetchOptions);
    }

    /**
     * Only UnsupportedEncodingException maps to 3106; every other I/O failure maps to 5130.
     */
    @Override
    public void onError(IOException e) {
        VdoUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        int errorType = 5130;
        if (e instanceof UnsupportedEncodingException) {
            errorType = 3106;
        }
        failWith(new ErrorDescription(errorType, ErrorMessages.getMessage(errorType), -1), e);
    }

    /**
     * Builds the download options once tracks are known. The licence address passed on is the
     * metadata's playback URL with its auth token replaced by the encoded request, and the poster
     * is the first listed poster URL, left null if reading posters fails. An empty track set is
     * reported as 3108 only after the encoding and fallback-server reads have succeeded, so their
     * errors take precedence.
     */
    @Override
    public void onTracksReady(String manifestUrl, TrackSet tracks) {
        try {
            String basePlaybackUrl = manifestParser.getPlaybackUrl();
            String encodedRequest = encodeRequest(playbackInfo, jwtOrOtp);
            String playbackUrl = VdoUtils.replaceAuthToken(basePlaybackUrl, encodedRequest);
            String fallbackServers = manifestParser.getFallbackLicenseServers();
            String posterUrl = null;
            try {
                String[] posterUrls = manifestParser.getPosterUrls();
                if (posterUrls.length > 0) {
                    posterUrl = posterUrls[0];
                }
            } catch (JSONException e) {
                VdoUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            }

            DownloadOptions options;
            // This is an identity check, so only the shared EMPTY instance triggers 3108.
            if (tracks == TrackSet.EMPTY) {
                failWith(new ErrorDescription(
                        3108,
                        ErrorMessages.getMessage(3108),
                        -1
                ), null);
                return;
            }

            String videoId = VdoUtils.decodeVideoId(playbackInfo);

            MediaInfo mediaInfo = new MediaInfo(
                    3, // dash
                    videoId,
                    manifestParser.getTitle(),
                    manifestParser.getDescription(),
                    manifestParser.getDurationMs()
            );

            // The token JSON keeps the raw token, video id and playbackInfo, for example
            // {"token":...,"videoId":...,"playbackInfo":...}.
            String jsonToken = new JSONObject()
                    .put("token", jwtOrOtp)
                    .put("videoId", videoId)
                    .put("playbackInfo", playbackInfo)
                    .toString();

            ArrayList codecs = new ArrayList<>();
            manifestParser.collectCodecs(codecs);

            ArrayList captions = new ArrayList<>();
            // The list returned by loadCaptions replaces the one passed in.
            captions = manifestParser.loadCaptions(captions);

            options = new DetailedDownloadOptions(videoId, mediaInfo, tracks.tracks, metaJson,
                    manifestUrl, posterUrl, playbackUrl, fallbackServers, jsonToken, codecs, captions, customPlayerId);
            postOptions(options);
        } catch (JSONException | IOException | IllegalArgumentException e) {
            VdoUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            int errorType = 5130;
            if (e instanceof JSONException || e instanceof IllegalArgumentException || e instanceof UnsupportedEncodingException) {
                errorType = 3106;
            }
            failWith(new ErrorDescription(errorType, ErrorMessages.getMessage(errorType), -1), e);
        }
    }

    /**
     * Clearing the callback makes any result still queued on mainHandler or the main looper be
     * dropped; quit also discards tasks still waiting on the worker thread.
     */
    synchronized public void stop() {
        this.callback = null;
        workerThread.quit();
    }

}
