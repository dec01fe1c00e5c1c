package com.ralronia.aegis.core.integrity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.playback.LoadError;
import com.ralronia.aegis.core.playback.PlaybackError;
import com.ralronia.aegis.media.ErrorCodes;

import java.util.concurrent.CountDownLatch;

/**
 * Helper class for wrapping Play Integrity API calls, with error handling
 */
public class PlayIntegrityHelper implements Handler.Callback {


    private static final String TAG = "PIHelper";

    public final IntegrityConfig config;
    public final Handler handler;

    /**
     * Single-use latch; after one countDown, await returns at once, so one helper serves one
     * fetch.
     */
    public CountDownLatch tokenLatch = new CountDownLatch(1);
    public IntegrityResult result = null;

    public PlayIntegrityHelper(IntegrityConfig config) {
        this.config = config;

        // Each helper has its own thread, which fetchIntegrityResult ends.
        HandlerThread handlerThread = new HandlerThread("PlayIntegrityHelperBackgroundThread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Message codes: handleMessage releases the latch on every code except
     * TOKEN_PROVIDER_RECEIVED, which leads to a request.
     */
    private static final int TOKEN_PROVIDER_RECEIVED = 1;
    private static final int PROVIDER_ERROR = 2;
    private static final int TOKEN_RECEIVED = 3;
    private static final int REQUEST_ERROR = 4;
    private static final int API_KEY_MISSING = 5;

    /**
     * Creates a new {@link IntegrityResult} indicating failure.
     */
    public final IntegrityResult createFailureResult(PlaybackError playbackError) {
        // The api key is stored in the request-hash slot, so isValid and isSuccess depend on it
        // being non-empty. A null error gives code -1 and an empty message.
        return new IntegrityResult(null, config.getApiKey(), false, playbackError != null ? playbackError.code : -1, playbackError != null ? playbackError.httpErrorInfo.toJson().toString() : "");
    }

    /**
     * Creates a new {@link IntegrityResult} indicating failure due to an exception.
     */
    public final IntegrityResult createErrorResult(Exception exception) {
        VdoUtils.logError(TAG, Log.getStackTraceString(exception));

        // Sentinel meaning "not an ApiException"; then the generic code 1270 stays.
        int apiExceptionCode = Integer.MIN_VALUE; // -2147483648
        String errorMessage = Log.getStackTraceString(exception);
        int errorCode = 1270;

        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            apiExceptionCode = apiException.getStatusCode();
            errorMessage = "Code " + apiException.getStatusCode() + ", " + Log.getStackTraceString(exception);
        }
        if(apiExceptionCode != Integer.MIN_VALUE)
            errorCode = ErrorCodes.toErrorCode(apiExceptionCode);

        LoadError loadError = new LoadError("PlayIntegrity", apiExceptionCode, null, errorMessage, false);
        PlaybackError playbackError = new PlaybackError(errorCode, ErrorMessages.getMessage(errorCode), loadError);
        // reset token provider
        IntegrityTokenManager.getInstance(config.getContext()).resetTokenProvider();
        return createFailureResult(playbackError);
    }

    /**
     * Extracts the request hash from the given endpoint.
     * If the endpoint is a JWT, it extracts the payload part from it.
     * Otherwise, it returns the endpoint as is.
     */
    public final String extractRequestHash(String endpoint) {
        String requestHash;
        // For "a.b.c" the request hash becomes "b".
        if (VdoUtils.isJwt(endpoint)) {
            // if jwt, extract the second part
            requestHash = endpoint.split("\\.")[1];
        } else {
            // otherwise, use the endpoint as the request hash
            requestHash = endpoint;
        }
        return requestHash;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case TOKEN_PROVIDER_RECEIVED:
                // token provider received, now we can request the integrity token in background thread
                sendTokenRequest((StandardIntegrityManager.StandardIntegrityTokenProvider) message.obj);
                break;
            case TOKEN_RECEIVED: {
                // integrity token received
                String integrityToken = (String) message.obj;
                // Success is true only for a non-empty token; the error code is -1.
                result = new IntegrityResult(integrityToken, config.getApiKey(), integrityToken != null && !integrityToken.isEmpty(), -1, null);
                tokenLatch.countDown();
                break;
            }
            case API_KEY_MISSING:
                // A missing key yields a null result, not a failure result, so callers must check
                // for null.
                result = null;
                // release the lock after the result is obtained
                tokenLatch.countDown();
                break;
            case PROVIDER_ERROR:
            case REQUEST_ERROR:
                result = createErrorResult((Exception) message.obj);
                // release the lock after the result is obtained
                tokenLatch.countDown();
                break;
        }
        // Every message, including unknown codes, is reported as handled.
        return true;
    }

    public final void requestIntegrityToken() {
        // check for valid apiKey
        if (config.getApiKey() == null || config.getApiKey().isEmpty()) {
            handler.obtainMessage(API_KEY_MISSING).sendToTarget();
            return;
        }

        // Non-numeric keys throw NumberFormatException on the helper thread, and the latch is then
        // never released.
        long cloudProjectNumber = Long.parseLong(config.getApiKey());
        // request token provider asynchronously
        IntegrityTokenManager.getInstance(config.getContext()).fetchTokenProviderAsync(handler.getLooper(), cloudProjectNumber, this::onTokenProviderReady, this::onProviderError);
        // onTokenProviderReady() or onProviderError() callback will handle the response
    }

    public final void onTokenReceived(StandardIntegrityManager.StandardIntegrityToken integrityToken) {
        // Moves the token onto the helper thread so the result is written there before the latch
        // opens.
        handler.obtainMessage(TOKEN_RECEIVED, integrityToken.token()).sendToTarget();
    }

    public final void onTokenProviderReady(StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
        handler.obtainMessage(TOKEN_PROVIDER_RECEIVED, provider).sendToTarget();
    }

    // convenience method for getting integrity result
    public IntegrityResult fetchIntegrityResult() {
        // Check if play integrity is available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(config.getContext()) == ConnectionResult.SUCCESS) {
            // if needed, wait for the token to be provided asynchronously
            try {
                // run on the helper's background thread
                handler.post(this::requestIntegrityToken);
                // wait for the lock to be released
                tokenLatch.await();
            } catch (InterruptedException e) {
                // On interrupt the result returned may still be null or stale.
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
            handler.getLooper().quitSafely();
            return this.result;
        } else {    // Play Integrity is not available
            handler.getLooper().quitSafely();
            LoadError loadError = new LoadError("PlayIntegrity", -1, null, "not available");
            // Code 1271 is used when Play services are not available.
            return createFailureResult(new PlaybackError(1271, ErrorMessages.getMessage(1271), loadError));
        }
    }

    public final void sendTokenRequest(StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider) {
        // extract request hash
        String requestHash = extractRequestHash(config.getEndpoint());
        // request integrity token in the background
        Task<StandardIntegrityManager.StandardIntegrityToken> integrityTokenResponse = tokenProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build());

        // These listeners have no executor, so Tasks delivers them on the main thread; they only
        // forward messages.
        integrityTokenResponse.addOnSuccessListener(this::onTokenReceived);
        integrityTokenResponse.addOnFailureListener(this::onRequestError);
    }

    public final void onProviderError(Exception e) {
        // notify the handler with exception
        handler.obtainMessage(PROVIDER_ERROR, e).sendToTarget();
    }

    public final void onRequestError(Exception e) {
        // notify the handler with exception
        handler.obtainMessage(REQUEST_ERROR, e).sendToTarget();
    }
}
