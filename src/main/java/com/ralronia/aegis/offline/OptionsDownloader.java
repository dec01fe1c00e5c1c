/*
 * Fetches a video's metadata and then its download options, reporting the outcome through
 * Callback. fetchWithPlaybackInfo and fetchWithVideoId derive the other identifier with VdoUtils,
 * startOptionsFetch stores the token, playback info, locale and callback in fields, and startFetch
 * replaces the MetaFetcher and posts requestMetadata to the main thread. metaResponseListener then
 * starts a fresh OptionsFetcher with those stored fields on success, or maps the failure to an
 * error code. release clears the callback and stops both fetchers.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.OptionsFetcher;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.MetaFetcher;
import com.ralronia.aegis.core.session.DownloadSessionManager;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public final class OptionsDownloader {

    public interface Callback {
        void onOptionsReceived(DownloadOptions optionsObject);

        void onOptionsNotReceived(ErrorDescription error);
    }

    public final Context context;
    public MetaFetcher metaFetcher;
    public OptionsFetcher optionsFetcher;
    /**
     * Set by startOptionsFetch and read later by metaResponseListener, so a new fetch overwrites
     * what an earlier pending response will use.
     */
    public String otp;
    public Callback callback;
    public String secondaryToken, playbackInfo;
    /**
     * Locale used by the fetchWith methods; stays en until startOptionsFetch stores another.
     */
    public String locale = "en"; // default

    public OptionsDownloader(Context context) {
        this.context = context;
    }

    public final void notifyError(@NonNull ErrorDescription error) {
        // Copying callback to a local makes the null check and the call use the same reference;
        // after release the error is dropped.
        final Callback listener = this.callback;
        if (listener != null) listener.onOptionsNotReceived(error);
    }

    public final MetaFetcher.Listener metaResponseListener = new MetaFetcher.Listener() {

        @Override
        public void onResult(Object tag, int statusCode,
                             String response, long timeTaken, String url, String acceptLanguage) {
            // stop previous options fetcher instance
            if (optionsFetcher != null) optionsFetcher.stop();
            // create a new instance
            optionsFetcher = new OptionsFetcher();
            // The meta response body goes to OptionsFetcher with the stored callback, so options
            // success and failure reach the caller from there.
            optionsFetcher.start(context, playbackInfo, otp, response, secondaryToken, callback);
        }

        @Override
        public void onError(Object tag, int statusCode,
                            String response, Throwable error, String url, String acceptLanguage) {
            int errorCode;
            // Status ranges are checked before the exception type: 404 gives 5127, 503 gives 5128,
            // and only a status outside 400 to 599 with an IOException gives 5129; anything else
            // is 5126.
            if (statusCode >= 400 && statusCode < 500) {
                errorCode = 5127;
            } else if (statusCode >= 500 && statusCode < 600) {
                errorCode = 5128;
            } else if (error instanceof IOException) {
                errorCode = 5129;
            } else {
                errorCode = 5126;
            }
            ErrorDescription metaError = new ErrorDescription(errorCode,
                    ErrorMessages.getMessage(errorCode), statusCode);
            notifyError(metaError);
        }

        @Override
        public void onRetry(Object tag, int statusCode,
                            String url, boolean proceed) {
            DownloadSessionManager.getInstance().addMeta(statusCode, url, proceed);
        }
    };

    public final void startFetch(@NonNull final String videoId, String role, String locale) {
        // stop previous meta fetching, if any
        if (metaFetcher != null) metaFetcher.stop();
        // Only the fetcher is replaced synchronously; the request is posted to the main looper, so
        // it runs after this call returns even when called on the main thread.
        metaFetcher = new MetaFetcher(context);
        // main thread only
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> requestMetadata(videoId, role, locale));
    }

    public final void startOptionsFetch(final String otp, final String videoId,
                                   String playbackInfo, String secondaryToken, String locale, Callback callback) {
        this.otp = otp;
        this.callback = callback;
        this.secondaryToken = secondaryToken;
        this.playbackInfo = playbackInfo;
        this.locale = locale;
        // The secondary token is passed as the role, so a non-empty token adds a /player/ segment
        // to the meta URL.
        startFetch(videoId, secondaryToken, locale);
    }

    private static final String BASE_META_URL = "https://dev.videoplatform.example/api/meta";

    public final void requestMetadata(String videoId, String role, String locale) {
        // For example videoId abc with role r requests the base URL followed by /abc/player/r,
        // while a null or empty role leaves just /abc; a fresh tag object is passed each time.
        String url = BASE_META_URL + "/" + videoId;
        if (role != null && !role.isEmpty()) {
            url += "/player/" + role;
        }
        metaFetcher.request(url, locale, new Object(), metaResponseListener);
    }

    public void release() {
        callback = null;
        if (metaFetcher != null) metaFetcher.stop();
        if (optionsFetcher != null) optionsFetcher.stop();
    }

    public void fetchWithPlaybackInfo(String otp, String playbackInfo,
                               String secondaryToken, Callback callback) {
        String videoId;
        try {
            // A decoding failure becomes an IllegalArgumentException, so nothing is fetched and
            // the callback is never called; fetchWithVideoId handles encoding the same way.
            videoId = VdoUtils.decodeVideoId(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }
        startOptionsFetch(otp, videoId, playbackInfo, secondaryToken, this.locale, callback);
    }

    public void fetchWithVideoId(String otp, String videoId,
                          String secondaryToken, Callback callback) {
        String playbackInfo;
        try {
            playbackInfo = VdoUtils.encodeVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }
        startOptionsFetch(otp, videoId, playbackInfo, secondaryToken, this.locale, callback);
    }
}
