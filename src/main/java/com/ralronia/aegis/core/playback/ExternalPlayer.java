/*
 * Plays a content URI taken straight from the session config, adds Widevine protection when a
 * license URI is given, and turns player failures into numeric playback errors. loadSession parses
 * both URIs from the init params, installs a process-wide cookie handler and builds the player
 * option from the response JSON. It then posts message 2 to mainHandler on success, or message 1
 * with a PlaybackError when URI parsing fails. createMediaItem reads contentUri and licenseUri, so
 * it depends on loadSession having run first. toPlaybackError picks a code from the failure type
 * and its cause, logs it and looks up the message.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;

import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.network.SecurityLevel;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.media.PlayerOption;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public final class ExternalPlayer extends ExoVdoPlayer {

    /**
     * Shared by every instance; ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the
     * server that set them.
     */
    public static final CookieManager cookieManager = new CookieManager();
    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Null until loadSession parses it from the init params.
     */
    public Uri contentUri;
    /**
     * Left unchanged when the config has no license key, and a null value makes createMediaItem
     * build an item with no DRM configuration.
     */
    public Uri licenseUri;

    public ExternalPlayer(Context ctx, Player player, SurfaceView surfaceHolderView, AnalyticsSink session) {
        super(ctx, player, surfaceHolderView, session);
    }

    @Override
    public MediaItem createMediaItem(Handler handler, String audioLanguage, SecurityLevel securityLevel) {
        // Without a license URI the item plays unprotected; otherwise it uses Widevine with the
        // default settings of DrmConfiguration.Builder plus the license URI.
        return new MediaItem.Builder()
                .setUri(this.contentUri)
                .setDrmConfiguration((licenseUri == null) ? null
                        : new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setLicenseUri(licenseUri)
                        .build())
                .build();
    }

    @Override
    public PlaybackError toPlaybackError(PlaybackException e) {
        // The cast expects an ExoPlaybackException; any other PlaybackException subtype throws
        // ClassCastException here.
        ExoPlaybackException exoPlaybackException = (ExoPlaybackException) e;
        // The type chooses the branch: source, renderer, or anything else, which is treated as
        // unexpected.
        int errorCode, sourceType = exoPlaybackException.type;
        String typeLabel;
        int responseCode = -1;
        String url = null;
        Exception exception;

        if (sourceType == ExoPlaybackException.TYPE_SOURCE) {
            exception = exoPlaybackException.getSourceException();
            typeLabel = "source";
            if (exception instanceof DrmSession.DrmSessionException) {
                errorCode = 5155;

            } else if (exception instanceof HttpDataSource.HttpDataSourceException) {
                HttpDataSource.HttpDataSourceException dse = (HttpDataSource.HttpDataSourceException) exception;
                // A missing dataSpec or uri throws NullPointerException, which is swallowed so url
                // stays null.
                try {
                    url = dse.dataSpec.uri.toString();
                } catch (NullPointerException ignore) {
                }
                if (dse instanceof HttpDataSource.InvalidResponseCodeException) {
                    responseCode = ((HttpDataSource.InvalidResponseCodeException) dse).responseCode;
                }
                // Worked example: a URL containing "m3u8" with status 404 gives 5132 and with 503
                // gives 5133; without a response code (responseCode stays -1) it gives 5162. Other
                // URLs with the same statuses give 5112, 5113 and 5114.
                if (url != null && url.contains("m3u8")) {
                    errorCode = ((responseCode >= 400 && responseCode < 500) ? 5132
                            : ((responseCode >= 500 && responseCode < 600) ? 5133 : 5162));
                } else {
                    errorCode = ((responseCode >= 400 && responseCode < 500) ? 5112
                            : ((responseCode >= 500 && responseCode < 600) ? 5113 : 5114));
                }

            } else if (exception instanceof ParserException) {
                errorCode = 6130;

            } else if (exception instanceof FileDataSource.FileDataSourceException) {
                errorCode = 5162;
            } else {
                errorCode = 5110;
            }

        } else if (sourceType == ExoPlaybackException.TYPE_RENDERER) {
            exception = exoPlaybackException.getRendererException();
            typeLabel = "renderer";

            if (exception instanceof MediaCodec.CryptoException) {
                errorCode = cryptoErrorCode((MediaCodec.CryptoException) exception);

            } else if (exception instanceof MediaCodecRenderer.DecoderInitializationException) {
                errorCode = 6122;
            } else {
                errorCode = 6120;
            }

        } else {
            // Every type other than source or renderer is read through getUnexpectedException.
            exception = exoPlaybackException.getUnexpectedException();
            typeLabel = "unexpected";
            // Surface failures get a separate code, so they can be told apart from other
            // unexpected errors.
            errorCode = (isSurfaceError(exception)) ? 6121 : 6101;
        }

        // The LoadError carries only the cause's stack trace, while the log line also appends the
        // trace of the whole ExoPlaybackException.
        LoadError loadError = new LoadError(typeLabel, responseCode, url, Log.getStackTraceString(exception));
        VdoUtils.logError("VdoExternalPlayer",
                "epError: " + loadError.toString() + "--" + Log.getStackTraceString(exoPlaybackException));
        String message = ErrorMessages.getMessage(errorCode);
        return new PlaybackError(errorCode, message, loadError);
    }

    @Override
    public void prepareSource() { }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Installs the shared cookieManager as the JVM-wide default only when none is set, so an
     * existing handler is kept.
     */
    public final void ensureCookieHandler() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    @Override
    public void loadSession(PlaybackHost.InitConfig config) {
        PlaybackError error;

        try {
            // The otpToken field carries the content URI for this player; a null token makes
            // Uri.parse throw, and the catch turns that into error 4101.
            contentUri = Uri.parse(config.initParams.otpToken);
            String licenseUriString = config.initParams.licenseKey;
            if (licenseUriString != null)
                licenseUri = Uri.parse(licenseUriString);

        } catch (Exception e) {
            VdoUtils.logError("VdoExternalPlayer", Log.getStackTraceString(e));
            String messageEp = ErrorMessages.getMessage(4101);
            LoadError loadErrorEp = new LoadError(e.getClass().getSimpleName(), -1, null, e.getMessage());
            error = new PlaybackError(4101, messageEp, loadErrorEp);
            // Message 1 delivers the error to the main-thread handler; the return skips cookie
            // setup and metadata, so message 2 is not sent.
            mainHandler.obtainMessage(1, error).sendToTarget();
            return;
        }

        ensureCookieHandler();

        try {
            // A metadata failure is not fatal: a default PlayerOption is used and success is still
            // reported.
            playerOption = new MediaMetadata2(config.responseJson).buildPlayerOption(config.initParams.sessionId, config.initParams.headers);
        } catch (Exception e) {
            VdoUtils.logError("VdoExternalPlayer", Log.getStackTraceString(e));
            playerOption = new PlayerOption();
        }
        // Message 2 tells the handler that the session finished loading.
        mainHandler.obtainMessage(2).sendToTarget();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public PlayerOption getPlayerOption() {
        return playerOption;
    }

    /**
     * Maps the five listed MediaCodec crypto errors to codes 6190 to 6194; every other value,
     * including unlisted framework codes, maps to 6196.
     */
    private static int cryptoErrorCode(MediaCodec.CryptoException exception) {
        switch (exception.getErrorCode()) {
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
}
