/*
 * Obtains and describes an offline DRM licence for a stored item. downloadLicense loads the DASH
 * manifest named by the item's posterUrl (over HTTP or from a local file) and takes the
 * DRM-bearing format from its first period. It then has OfflineLicenseManager fetch the key set
 * and collects the key set, server metadata, annotation code and remaining durations into a
 * LicenseResult. createRequest builds the IntegrityConfig from a token inside the title JSON.
 * downloadLicenseSafely wraps the whole flow and turns each failure into a DownloadException code,
 * using findDrmError to find the licence server's error in the cause chain.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.Format;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.integrity.IntegrityTokenManager;
import com.ralronia.aegis.core.network.SchemeRoutingDataSource;
import com.ralronia.aegis.core.playback.LicenseRequestCallback;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenseDownloader {

    private static final String TAG = "OffLicDlStep";

    public static LicenseResult downloadLicense(Context context, OfflineItemInfo optionsObj,
                                                 IntegrityConfig request)
            throws IOException, JSONException, UnsupportedDrmException, InterruptedException {
        VdoUtils.logDebug(TAG, "get lic");

        // The user agent string is handed to the routing factory through setUrl.
        String ua = VdoUtils.userAgent(context, TAG);
        SchemeRoutingDataSource.RoutingDataSourceFactory factory =
                new SchemeRoutingDataSource.RoutingDataSourceFactory().setUrl(ua);

        DashManifest dashManifest;
        if (optionsObj.posterUrl.startsWith("http")) {
            dashManifest = DashUtil.loadManifest(factory.createDataSource(),
                    Uri.parse(optionsObj.posterUrl));
        } else {
            String posterPath = optionsObj.posterUrl.replace("file://", "");
            File file = new File(posterPath);
            dashManifest = DashUtil.loadManifest(factory.createDataSource(), Uri.fromFile(file));
        }

        // Only the first period's DRM init data is used to request the licence.
        Format format = DashUtil.loadFormatWithDrmInitData(factory.createDataSource(),
                dashManifest.getPeriod(0));
        OfflineLicenseManager licenseManager = null;

        String manifestUrl = optionsObj.manifestUrl;
        // With no manifest URL, AL3 enforcement is off.
        boolean enforceAl3 = manifestUrl != null && VdoUtils.isAl3Enforced(manifestUrl);

        // The manager is released on every way out, whether the licence came back or a step threw.
        try {
            byte[] ks;
            try {
                licenseManager = new OfflineLicenseManager(
                        context,
                        factory,
                        optionsObj.description,
                        optionsObj.extras,
                        optionsObj.title,
                        request,
                        enforceAl3
                );
                // Failures are logged here and rethrown unchanged so that downloadLicenseSafely
                // can classify them by type.
                ks = licenseManager.downloadLicense(format);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                throw e;
            }
            if (ks == null) {
                // A null key set becomes an IllegalStateException, which downloadLicenseSafely
                // maps to code 1060.
                throw new IllegalStateException("null ks");
            }
            try {
                VdoUtils.logDebug(TAG, "ksid " + ks.length + " bytes");
                String serverLicenseUrl = licenseManager.getMetaData();
                VdoUtils.logDebug(TAG, "sl " + serverLicenseUrl);
                String annotationCode = licenseManager.getAnnotationCode();
                VdoUtils.logDebug(TAG, "ac " + annotationCode);
                // first is the licence duration and second the playback duration, in the same
                // order as the log line below.
                Pair<Long, Long> duration = licenseManager.getLicenseDurationRemainingSec(ks);
                long licenseDuration = duration.first;
                long playbackDuration = duration.second;
                VdoUtils.logDebug(TAG, "duration license " + duration.first + ", playback " + duration.second);
                return new LicenseResult(ks, annotationCode, serverLicenseUrl, licenseDuration, playbackDuration);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                throw e;
            }
        } finally {
            if (licenseManager != null) licenseManager.release();
        }
    }

    /**
     * The search starts at the cause, not at the session exception itself, and returns the first
     * LicenseException found deeper in the chain, or null if there is none.
     */
    public static LicenseRequestCallback.LicenseException findDrmError(DrmSession.DrmSessionException sessionException) {
        LicenseRequestCallback.LicenseException exception = null;
        for (Throwable original = sessionException.getCause(); original != null; original = original.getCause()) {
            if (original instanceof LicenseRequestCallback.LicenseException) {
                exception = (LicenseRequestCallback.LicenseException) original;
                break;
            }
        }
        return exception;
    }

    /**
     * A title of {"token":"abc"} gives jwt "abc"; a null title or one without "token" gives a null
     * jwt; a title that is not JSON fails with 1050, sub-code -1.
     */
    public static IntegrityConfig createRequest(Context context, OfflineItemInfo itemInfo)
            throws DownloadException {
        String jwt = null;
        if (itemInfo.title != null) {
            try {
                JSONObject titleJson = new JSONObject(itemInfo.title);
                if (titleJson.has("token")) {
                    jwt = titleJson.getString("token");
                }
            } catch (JSONException e) {
                throw new DownloadException(1050, -1,
                        e.getClass().getSimpleName() + ": " + e.getMessage(),
                        e);
            }
        }
        return new IntegrityConfig(context, jwt, itemInfo.token);
    }

    /**
     * Every failure leaves as a DownloadException. Plain DRM session errors give 1060/-1;
     * licence-server errors carry their own code and response code; SSL handshake failures give
     * 1053, or 1052 when a CertificateException sits below them; HTTP failures without a server
     * error give 1050, with the HTTP status as sub-code when known; all other exceptions give 1050
     * or 1060 as listed below.
     */
    public static LicenseResult
    downloadLicenseSafely(Context context, OfflineItemInfo itemInfo, IntegrityConfig request)
            throws DownloadException {
        try {
            return downloadLicense(context, itemInfo, request);
        } catch (DrmSession.DrmSessionException e) {
            String message = e.getClass().getSimpleName() + ": " + e.getMessage();
            LicenseRequestCallback.LicenseException reportedException = findDrmError(e);
            int errorCode = 1060;
            int errorSubCode = -1;
            if (reportedException != null) {
                // reset the token provider for response codes 2036 and 2039
                int ve = reportedException.errorCode;
                if (ve >= 2029 && ve <= 2039) {
                    if (ve == 2036 || ve == 2039) {
                        IntegrityTokenManager.getInstance(context).resetTokenProvider();
                    }
                }

                if (reportedException.getCause() instanceof SSLHandshakeException) {
                    errorCode = 1053;
                    if (reportedException.getCause().getCause() instanceof CertificateException) {
                        errorCode = 1052;
                    }
                    // The sub-code is the server's response code even in the SSL cases.
                    errorSubCode = reportedException.responseCode;
                    message = "Unable to establish a secure connection";
                } else {
                    errorCode = reportedException.errorCode;
                    errorSubCode = reportedException.responseCode;
                    message = reportedException.message;
                    // A null server message falls back to the exception's class name, so the
                    // DownloadException message is never null.
                    if (message == null) {
                        message = reportedException.getClass().getSimpleName();
                    }
                }
            } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    int responseCode = ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode;

                    // A status of 403 yields "License denied: 403".
                    message = "License denied: " + responseCode;
                    errorSubCode = responseCode;
                }
                errorCode = 1050;
            }
            // The chained cause is the server's LicenseException when one was found, so callers
            // see that exception rather than the session wrapper.
            throw new DownloadException(errorCode, errorSubCode, message,
                    reportedException != null ? reportedException : e);
        } catch (UnsupportedDrmException | IllegalStateException e) {
            String message = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new DownloadException(1060, -1, message, e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code above still sees that the thread was
            // interrupted after the exception is wrapped.
            Thread.currentThread().interrupt();
            throw new DownloadException(1050, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new DownloadException(1050, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
