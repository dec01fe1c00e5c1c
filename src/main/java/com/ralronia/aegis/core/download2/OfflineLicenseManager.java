/*
 * Builds a Widevine DRM session manager whose license requests go through LicenseRequestCallback
 * over HttpMediaDrmCallback, wraps it in media3's OfflineLicenseHelper, and exposes license
 * download and remaining-duration queries through it. parseLicenseResponse is handed to
 * LicenseRequestCallback as its response handler and stores annotationCode and metaData in fields
 * that the getters read; those fields stay null until it has run. Callers construct the manager,
 * call downloadLicense, then read the getters or query durations with the returned key set id, and
 * finish with release.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.network.SchemeRoutingDataSource;
import com.ralronia.aegis.core.params.Token;
import com.ralronia.aegis.core.playback.LicenseRequestCallback;
import com.ralronia.aegis.player.VdoInitParams;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapper around ExoPlayer's {@link OfflineLicenseHelper}. Download provided licenses and check their remaining
 * duration.
 */
public class OfflineLicenseManager {

    /**
     * Built in the constructor. It stays null if building the DRM session manager throws, because
     * that failure is only logged, so the methods below that use it, all but release(), would then
     * throw NullPointerException.
     */
    public OfflineLicenseHelper licenseHelper;

    /**
     * Set by parseLicenseResponse when a response has an annotationCode key; otherwise it keeps
     * its last value, null at first.
     */
    public String annotationCode;

    /**
     * Set by parseLicenseResponse when a response has a metaData key; otherwise it keeps its last
     * value, null at first.
     */
    public String metaData;

    public OfflineLicenseManager(Context context, SchemeRoutingDataSource.RoutingDataSourceFactory dataSourceFactory,
                          String otp, ArrayList<String> videoTrackList, String playbackInfo,
                          IntegrityConfig integrityConfig, boolean isCustomDRM) throws JSONException {
        // A non-null playbackInfo switches to configured mode: otp must then contain "/wv", which
        // is cut off to form the license URL. With a null playbackInfo, otp itself is the license
        // URL and initParams stays null, so the callback gets null for its otp and extra token.
        boolean hasLicenseConfig = playbackInfo != null;
        String onlineLicenseUrl = otp;
        VdoInitParams initParams = null;
        if (hasLicenseConfig) {
            try {
                // stripWvSuffix throws without a message, so when "/wv" is absent this rethrow
                // yields an IllegalArgumentException whose message is null.
                onlineLicenseUrl = stripWvSuffix(otp);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            // playbackInfo must be a JSON object with a token string; a missing key throws
            // JSONException, which the constructor declares.
            JSONObject playbackInfoObject = new JSONObject(playbackInfo);
            String token = playbackInfoObject.getString("token");
            // A JWT token is paired with the videoId field; any other token is paired with the
            // playbackInfo field of the same JSON.
            if (VdoUtils.isJwt(token)) {
                initParams = VdoInitParams.fromToken(token, playbackInfoObject.getString("videoId"));
            } else {
                initParams = VdoInitParams.withDefaults(token, playbackInfoObject.getString("playbackInfo"));
            }
        }
        String appName = VdoUtils.getPackageName2(context);
        String statusCode = new AppAnalytics().getStatusCode(context);

        try {
            // With isCustomDRM false the platform's default Widevine MediaDrm provider is used;
            // with true, createMediaDrm supplies each instance.
            DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID,
                    !isCustomDRM? FrameworkMediaDrm.DEFAULT_PROVIDER : o -> createMediaDrm(o)
                )
                .setLoadErrorHandlingPolicy(new LicenseRequestCallback.LicenseLoadErrorPolicy())
                .setKeyRequestParameters(null)
                .build(
                    new LicenseRequestCallback(
                        context.getResources(),
                        appName,
                        false,
                        hasLicenseConfig,
                        initParams != null? initParams.otp : null,
                        initParams != null? initParams.extraToken : null,
                        null,
                        integrityConfig,
                        onlineLicenseUrl,
                        videoTrackList,
                        new HttpMediaDrmCallback(onlineLicenseUrl, false, dataSourceFactory),
                        this::parseLicenseResponse,
                        new Token(statusCode)
                    )
                );
            // The EventDispatcher has no listeners added, so DRM session events are not observed
            // here.
            this.licenseHelper = new OfflineLicenseHelper(drmSessionManager,
                new DrmSessionEventListener.EventDispatcher());
        } catch (Exception e) {
            Log.e(OfflineLicenseManager.class.getName(), Log.getStackTraceString(e));
        }
    }

    /**
     * The uuid argument is not used; a Widevine instance is always requested. If the device cannot
     * create one, a DummyExoMediaDrm is returned instead of an exception.
     */
    public static ExoMediaDrm createMediaDrm(UUID uuid) {
        try {
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            // force set L3
            mediaDrm.setPropertyString("securityLevel", "L3");
            return mediaDrm;
        }
        catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Cuts at the first "/wv": "a/b/wv/c" gives "a/b", and "/wv" at the very start gives an empty
     * string. A string without "/wv" throws IllegalArgumentException.
     */
    public static String stripWvSuffix(String playbackInfoUri) {
        int r = playbackInfoUri.indexOf("/wv");
        if (r < 0) {
            throw new IllegalArgumentException();
        }
        return playbackInfoUri.substring(0, r);
    }

    /**
     * Returns the pair from OfflineLicenseHelper, remaining license duration first and remaining
     * playback duration second, both in seconds, for a key set id returned earlier by
     * downloadLicense.
     */
    public Pair<Long, Long> getLicenseDurationRemainingSec(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
        return licenseHelper.getLicenseDurationRemainingSec(offlineLicenseKeySetId);
    }


    public String getAnnotationCode() {
        return this.annotationCode;
    }

    /**
     * Only licResponse is read; the retry flag, error strings and latency are not used. A response
     * that does not parse as a JSON object is logged and rethrown as IllegalArgumentException.
     */
    public final void parseLicenseResponse(boolean retry, String requestError, String responseError,
                                        String licResponse, long latency) {
        try
        {
            JSONObject jsonResponse = new JSONObject(licResponse);
            if (jsonResponse.has("annotationCode")) {
                annotationCode = jsonResponse.getString("annotationCode");
            }
            if (jsonResponse.has("metaData")) {
                String metaDataFromResponse = jsonResponse.getString("metaData");
                // metaData holds what VdoUtils.getSecurityLevel returns for the response's
                // metaData string, not the string itself.
                metaData = VdoUtils.getSecurityLevel(metaDataFromResponse);
            }
        } catch (JSONException e) {
            VdoUtils.logError("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Returns the offline key set id bytes for the given format; that array is what
     * getLicenseDurationRemainingSec takes.
     */
    public byte[] downloadLicense(Format format) throws DrmSession.DrmSessionException
    {
        return licenseHelper.downloadLicense(format);
    }

    public String getMetaData() {
        return metaData;
    }

    /**
     * Frees the helper's DRM resources once license work is done; the null check lets it run after
     * a constructor whose setup failed.
     */
    public void release() {
        if (licenseHelper != null) licenseHelper.release();
    }
}
