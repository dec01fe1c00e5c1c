/*
 * Supplies DRM license and provisioning responses to the player. Provisioning and unwrapped key
 * requests go to a delegate callback; wrapped key requests build a JSON token, POST it over TLS
 * that trusts only a key store loaded from a raw resource, first to wrappedParams and then to each
 * fallback host in turn, and return the Base64-decoded license. Failures become LicenseException
 * causes inside MediaDrmCallbackException, and LicenseLoadErrorPolicy reads their retryable flag
 * to stop player retries for server-rejected requests.
 */
package com.ralronia.aegis.core.playback;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.ErrorInfo;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.integrity.PlayIntegrityHelper;
import com.ralronia.aegis.core.network.DictionaryProvider;
import com.ralronia.aegis.core.params.Token;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one playback; everything except playbackToken, licenseId and licenseCache
 * is fixed at construction.
 */
public class LicenseRequestCallback implements MediaDrmCallback {

    public final Resources resources;
    /**
     * Raw list of host strings; attempt k of requestWithFallbacks, for k of 1 or more, puts entry
     * k-1 into wrappedParams.
     */
    public final ArrayList fallbackUrls;
    public final String otp;
    /**
     * When wrapped, the first license URL tried; fallback URLs are derived from it by replacing
     * its host.
     */
    public final String wrappedParams;
    /**
     * False sends every key request to the delegate unchanged.
     */
    public final boolean wrapped;
    public final String videoId;
    public final String playbackId;
    public final String clientId;
    public String playbackToken = null;
    public final IntegrityConfig offlineStore;
    public final MediaDrmCallback delegate;
    public final LicenseResultListener listener;
    /**
     * When set, every key request fails at once with KeysExpiredException.
     */
    public final boolean keysExpired;
    public String licenseId;
    public Token licenseCache;

    /**
     * Leaves playbackToken and licenseId null; otherwise matches the constructor below.
     */
    public LicenseRequestCallback(Resources resources, String otp, boolean keysExpired, boolean wrapped, String playbackId, String videoId, String clientId, IntegrityConfig offlineStore, String wrappedParams, ArrayList fallbackUrls, MediaDrmCallback delegate, LicenseResultListener listener, Token licenseCache) {
        // A wrapped callback needs wrappedParams, since it is the first license URL tried.
        if (wrapped && VdoUtils.isNullOrEmpty(wrappedParams)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        this.resources = resources;
        this.otp = otp;
        this.keysExpired = keysExpired;
        this.wrappedParams = wrappedParams;
        this.fallbackUrls = fallbackUrls;
        this.wrapped = wrapped;
        this.playbackId = playbackId;
        this.videoId = videoId;
        this.clientId = clientId;
        this.offlineStore = offlineStore;
        this.delegate = delegate;
        this.listener = listener;
        this.licenseId = null;
        this.licenseCache = licenseCache;
    }

    /**
     * Adds the playback token placed in the license token and the license ID passed to the
     * listener.
     */
    public LicenseRequestCallback(Resources resources, String otp, boolean keysExpired, boolean wrapped, String playbackId, String videoId, String clientId, IntegrityConfig offlineStore, String wrappedParams, ArrayList fallbackUrls, MediaDrmCallback delegate, LicenseResultListener listener, String playbackToken, String licenseId, Token licenseCache) {
        if (wrapped && VdoUtils.isNullOrEmpty(wrappedParams)) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        this.resources = resources;
        this.otp = otp;
        this.keysExpired = keysExpired;
        this.wrappedParams = wrappedParams;
        this.fallbackUrls = fallbackUrls;
        this.wrapped = wrapped;
        this.playbackId = playbackId;
        this.videoId = videoId;
        this.clientId = clientId;
        this.offlineStore = offlineStore;
        this.delegate = delegate;
        this.listener = listener;
        this.playbackToken = playbackToken;
        this.licenseId = licenseId;
        this.licenseCache = licenseCache;
    }

    public static MediaDrmCallbackException wrapAsCallbackException(Throwable cause) {
        // The data spec and URI are empty, headers absent and bytes zero; only the cause describes
        // the failure.
        return new MediaDrmCallbackException(
                new DataSpec.Builder().setUri(Uri.EMPTY).build(),
                Uri.EMPTY,
                new HashMap<>(),
                0,
                cause);
    }

    public static String readResponse(HttpURLConnection con) throws IOException {
        StringBuilder response = new StringBuilder();
        final InputStream inputStream;
        // Any 2xx status reads the body and others read the error stream, so a rejection's JSON is
        // still returned.
        if (String.valueOf(con.getResponseCode()).startsWith("2")) {
            inputStream = new BufferedInputStream(con.getInputStream());
        } else {
            inputStream = new BufferedInputStream(con.getErrorStream());
        }
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = r.readLine()) != null) response.append(line);
        inputStream.close();
        return response.toString();
    }

    public static HttpsURLConnection openLicenseConnection(String licenseUrl, String body, SSLContext sslContext)
            throws IOException {
        URL url = new URL(licenseUrl);
        // Hosts without the expected suffix are refused before any connection opens.
        if (url.getHost() != null && !url.getHost().endsWith(".player.example")) {
            throw new IOException("Invalid key request");
        }
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("vdo-sdk", "Aegis/1.28.11");
        // The caller's TLS context decides which server certificates are accepted.
        c.setSSLSocketFactory(sslContext.getSocketFactory());
        // The JSON body is written and the stream closed before connect; reading the status later
        // completes the exchange.
        OutputStreamWriter writer = new OutputStreamWriter(c.getOutputStream(), "UTF-8");
        writer.write(body);
        writer.flush();
        writer.close();
        c.connect();
        return c;
    }

    @Override
    public byte[] executeKeyRequest(final UUID uuid, ExoMediaDrm.KeyRequest keyRequest)
            throws MediaDrmCallbackException {
        // Checked before anything else, so expired keys never reach the network.
        if (keysExpired) {
            throw wrapAsCallbackException(new KeysExpiredException());
        }
        try {
            // Unwrapped requests skip the token, fallbacks and listener.
            if (!wrapped) {
                return delegate.executeKeyRequest(uuid, keyRequest);
            }
            JSONObject tokenPayload = new JSONObject();
            IntegrityResult integrityResult = null;
            // An integrity result is fetched only when the store has a non-empty API key;
            // otherwise null goes into the token.
            if (this.offlineStore.getApiKey() != null && !this.offlineStore.getApiKey().isEmpty()) {
                PlayIntegrityHelper plihelper = new PlayIntegrityHelper(this.offlineStore);
                integrityResult = plihelper.fetchIntegrityResult();
            }
            tokenPayload.put("token", VdoUtils.buildLicenseRequest(otp, playbackId, videoId, clientId, playbackToken, integrityResult, keyRequest.getData(), licenseCache));
            String payload = tokenPayload.toString();
            String decodedVideoId = VdoUtils.decodeVideoId(videoId);
            // Latency spans all fallback attempts, not only the one that succeeded.
            long startTime = System.currentTimeMillis();
            String response = requestWithFallbacks(payload);
            long latency = System.currentTimeMillis() - startTime;
            // cached is false because this license came over the network.
            if (listener != null) {
                listener.onLicenseResult(false, decodedVideoId, licenseId, response, latency);
            }
            // The response JSON's license field holds unwrapped Base64, decoded into the key
            // response bytes returned to the DRM.
            return Base64.decode((new JSONObject(response)).getString("license"), Base64.NO_WRAP);

        } catch (LicenseException e) {
            throw wrapAsCallbackException(e);
        } catch (IOException ioe) {
            // A failed TLS handshake is marked non-retryable, so LicenseLoadErrorPolicy stops
            // player retries; other I/O errors stay retryable.
            if (ioe instanceof SSLHandshakeException) {
                throw wrapAsCallbackException(new LicenseException(LicenseRequestType.KEY, ioe, false));
            }
            throw wrapAsCallbackException(new LicenseException(LicenseRequestType.KEY, ioe));
        } catch (JSONException je) {
            throw wrapAsCallbackException(new LicenseException(LicenseRequestType.KEY, je));
        } catch (CertificateException ce) {
            throw wrapAsCallbackException(new LicenseException(LicenseRequestType.KEY, ce));
        } catch (NoSuchAlgorithmException nse) {
            throw wrapAsCallbackException(new LicenseException(LicenseRequestType.KEY, nse));
        } catch (KeyStoreException kse) {
            throw wrapAsCallbackException(new LicenseException(LicenseRequestType.KEY, kse));
        } catch (KeyManagementException kme) {
            throw wrapAsCallbackException(new LicenseException(LicenseRequestType.KEY, kme));
        }
    }

    @Override
    public byte[] executeProvisionRequest(final UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        try {
            return delegate.executeProvisionRequest(uuid, request);
        } catch (MediaDrmCallbackException mdce) {
            LicenseException licenseException = new LicenseException(LicenseRequestType.PROVISION, mdce);
            throw new MediaDrmCallbackException(mdce.dataSpec, mdce.uriAfterRedirects, mdce.responseHeaders,
                    mdce.bytesLoaded, licenseException);
        } catch (Exception e) {
            throw wrapAsCallbackException(new LicenseException(LicenseRequestType.PROVISION, e));
        }
    }

    /**
     * Tries wrappedParams first, then wrappedParams with each fallback host in order, so two
     * fallbacks mean attempts at indexes 0, 1 and 2. A LicenseException whose code is not -1 is
     * rethrown at once; other errors move to the next host until the last host's error is thrown.
     */
    public String requestWithFallbacks(String body) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        for (int i = 0; i < fallbackUrls.size() + 1; ++i) {
            try {
                return postLicenseRequest(i == 0 ? wrappedParams :
                        VdoUtils.replaceHost(wrappedParams, (String) fallbackUrls.get(i - 1)), body);
            } catch (IOException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException
                    | CertificateException lastException) {
                if (lastException instanceof LicenseException && ((LicenseException) lastException).errorCode != -1) {
                    throw lastException;
                }

                if (i >= fallbackUrls.size()) {
                    throw lastException;
                }
            }
        }
        throw wrapAsCallbackException(new Exception());
    }

    public String postLicenseRequest(String licenseUrl, String body)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {

        // A fresh key store and TLS context are built for every attempt, trusting only
        // certificates from this raw resource.
        int[] certificates = new int[]{R.raw.a};
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = resources.openRawResource(certificates[0]);
        keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        HttpURLConnection con = openLicenseConnection(licenseUrl, body, sslContext);

        int responseCode = con.getResponseCode();
        // The body is read before the status check so a 403 error body can be parsed.
        String response = readResponse(con);
        if (responseCode != 200) {
            int customCode = -1;
            String customError = null;
            Throwable cause = null;
            // Only 403 replies are parsed for a backend code and message; other non-200 statuses
            // throw with code -1, which stays retryable and lets requestWithFallbacks try the next
            // host.
            if (responseCode == 403) {

                try {
                    JSONObject errorBody = new JSONObject(response);
                    int backendCode;
                    if (errorBody.has("code")) {
                        backendCode = errorBody.getInt("code");
                    } else {
                        backendCode = -1;
                    }
                    customCode = backendCode;
                    if (errorBody.has("message")) {
                        customError = errorBody.getString("message");
                    }
                    Map<Integer, ErrorInfo> errorDict = new HashMap<>();
                    DictionaryProvider dictionaryProvider = DictionaryProvider.peekInstance();

                    // When a shared dictionary exists and knows the backend code, its description
                    // replaces the server's message.
                    if (dictionaryProvider != null) {
                        errorDict.putAll(dictionaryProvider.getErrors());
                    }
                    if (errorDict.containsKey(backendCode)) {
                        customError = errorDict.get(backendCode).getDescription();
                    }
                } catch (JSONException je) {
                    // A malformed body leaves the code at -1, or at whatever was read before the
                    // failure, and attaches the error as cause.
                    cause = je;
                } catch (NullPointerException npe) {
                    cause = npe;
                }
            }

            // For example, a 403 body with code 12 gives errorCode 12 and retryable false, so
            // neither fallback nor player retry follows, while a 500 gives -1 and stays retryable.
            throw new LicenseException(LicenseRequestType.KEY, customCode, customError, responseCode, cause);
        }

        return response;
    }

    /**
     * Called after each network license response with the decoded video ID and the latency in
     * milliseconds.
     */
    public interface LicenseResultListener {
        void onLicenseResult(boolean cached, String videoId, String licenseId, String responseBody, long latency);
    }

    public static final class LicenseLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {

        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            // This value is media3's C.TIME_UNSET, which tells the loader not to retry.
            long retryMs = -9223372036854775807L;
            IOException exception = loadErrorInfo.exception;
            // Only LicenseExceptions flagged non-retryable are stopped; every other error gets the
            // default retry delay.
            boolean isIllegalState = exception instanceof LicenseException && !((LicenseException) exception).retryable;
            if (!isIllegalState) {
                retryMs = super.getRetryDelayMsFor(loadErrorInfo);
            }

            return retryMs;
        }
    }

    /**
     * Records which DRM request failed, the backend code and message, and the HTTP status; -1
     * marks an absent code or status.
     */
    public static class LicenseException extends IOException {
        public final LicenseRequestType type;
        public final int errorCode;
        public final String message;
        public final int responseCode;
        public final boolean retryable;

        public LicenseException(LicenseRequestType type, Throwable cause) {
            this(type, -1, null, -1, cause);
        }

        public LicenseException(LicenseRequestType type, Throwable cause, boolean retryable) {
            this(type, -1, null, -1, cause, retryable);
        }

        /**
         * Takes the retryable flag explicitly, as executeKeyRequest does for TLS handshake
         * failures.
         */
        public LicenseException(LicenseRequestType type, int errorCode, String message, int responseCode, Throwable cause, Boolean retryable) {
            super(cause);
            this.type = type;
            this.errorCode = errorCode;
            this.message = message;
            this.responseCode = responseCode;
            this.retryable = retryable;
        }

        public LicenseException(LicenseRequestType type, int errorCode, String message, int responseCode, Throwable cause) {
            super(cause);
            this.type = type;
            this.errorCode = errorCode;
            this.message = message;
            this.responseCode = responseCode;
            // Without an explicit flag, a positive backend code makes the error non-retryable; -1
            // and 0 stay retryable.
            this.retryable = errorCode <= 0;
        }
    }

    /**
     * Tags a LicenseException with the DRM call that raised it.
     */
    public enum LicenseRequestType {
        PROVISION,
        KEY
    }
}
