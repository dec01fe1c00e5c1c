/*
 * Builds and caches Widevine DrmSessionManagers for media items, taking each item's settings from
 * string entries in its DRM configuration's license request headers. get returns DRM_UNSUPPORTED
 * for items without DRM and otherwise reuses the last manager while the configuration stays equal,
 * under lock. createSessionManager wraps an HttpMediaDrmCallback in a LicenseRequestCallback, and
 * that callback reports results through resultListener into onLicenseResult. onLicenseResult reads
 * the license payload for an annotation code, resume times, tags and a metaData flag. It then
 * updates the local database, sends local broadcasts and logs the load time to analytics.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.analytics.internal.AppAnalytics;
import com.ralronia.aegis.core.params.Token;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.network.SecurityLevel;
import com.ralronia.aegis.core.integrity.IntegrityConfig;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.core.session.SessionRegistry;
import com.ralronia.aegis.core.dash.VdoUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a DrmSessionManager set with all the SDK specific
 * settings (error handlers, license callbacks, etc.) for each media item
 */
public class VdoDrmSessionManagerProvider implements DrmSessionManagerProvider {

    public final Context context;
    /**
     * Guards drmSessionManager and lastDrmConfiguration, so concurrent get calls build at most one
     * manager per configuration change.
     */
    public final Object lock;
    public DrmSessionManager drmSessionManager;
    /**
     * Only the most recent configuration is cached, so alternating between two DRM configurations
     * rebuilds a manager on each switch.
     */
    public MediaItem.DrmConfiguration lastDrmConfiguration;
    /**
     * Computed once per provider and wrapped in a new Token for every license callback.
     */
    public String analyticsSessionId;
    public final LicenseRequestCallback.LicenseResultListener resultListener;

    public VdoDrmSessionManagerProvider(Context context) {
        // Forwards each license result to onLicenseResult on this instance.
        this.resultListener = (success, videoId, playerViewId, payLoad, fetchTime) ->
                onLicenseResult(success, videoId, playerViewId, payLoad, fetchTime);
        this.context = context;
        this.lock = new Object();

        if(analyticsSessionId == null) {
            analyticsSessionId = new AppAnalytics().getStatusCode(context);
        }
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        // Items built without a URI have no localConfiguration, and checkNotNull throws for them.
        Assertions.checkNotNull(mediaItem.localConfiguration);
        MediaItem.DrmConfiguration drmConfiguration =
                mediaItem.localConfiguration.drmConfiguration;
        if (drmConfiguration == null) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }
        synchronized (lock) {
            // Util.areEqual treats the null lastDrmConfiguration on the first call as unequal, so
            // the first DRM item always builds a manager.
            if (!Util.areEqual(drmConfiguration, lastDrmConfiguration)) {
                lastDrmConfiguration = drmConfiguration;
                drmSessionManager = createSessionManager(drmConfiguration);
            }
            return Assertions.checkNotNull(drmSessionManager);
        }

    }

    public final DrmSessionManager createSessionManager(MediaItem.DrmConfiguration drmConfiguration) {

        // Each setting is an optional string entry in licenseRequestHeaders; an absent key yields
        // null.
        final String packageName =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("packageName", null);
        final String expiry =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("failOnKeyRequestWithExpiry", null);
        final String wrapped =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("wrapped", null);
        final String otp =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("otp", null);
        final String playbackInfo =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("playbackInfo", null);
        final String videoId =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("videoId", null);
        String licenseUrl = null;
        if(drmConfiguration.licenseUri!=null) {
            licenseUrl = drmConfiguration.licenseUri.toString();
        }
        final String cloudId =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("integrityCloudId", null);
        final String fallbackLicenseServerArray =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("fallbackLicenseServerArray", null);
        final String linkId =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("href", null);
        final String userAgent =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("userAgent", null);
        final String offline =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("offlinePlayback", null);
        final String playerViewId =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("playerViewId", null);
        // Defaults to "false"; only the exact string "true" switches to the createMediaDrm
        // provider.
        final String l3EnforcementSet =
                (String) drmConfiguration.licenseRequestHeaders.getOrDefault("l3EnforcementValue",
                        "false");
        boolean l3Enforcement =
                (l3EnforcementSet != null && l3EnforcementSet.equals("true"));
        final IntegrityConfig integrityConfig = new IntegrityConfig(context, otp, cloudId);
        // Each flag is true only when its header equals a fixed marker string, for example wrapped
        // = "wrapped".
        final boolean wrappedKeyRequest = (wrapped!=null && wrapped.equals("wrapped"));
        final boolean offlineSession = (offline!=null && offline.equals("offlinePlayback"));
        final boolean failOnRefresh = (expiry!=null && expiry.equals("failOnKeyRequestWithExpiry"));
        final byte[] configData = drmConfiguration.getKeySetId();

        // Stays empty when the header is missing or is not a valid JSON list; a parse error is
        // only logged and the session is still built.
        ArrayList<String> fallbackLicenseServers = new ArrayList<>();
        if(fallbackLicenseServerArray != null) {
            try {
                fallbackLicenseServers = VdoUtils.parseStringList(fallbackLicenseServerArray);
            } catch (JSONException jsonException) {
                VdoUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(jsonException));
            }
        }

        // The true argument forces licenseUrl to be used even when the key request carries its own
        // URL.
        final HttpMediaDrmCallback drmCallback =
                new HttpMediaDrmCallback(licenseUrl, true,
                        new DefaultHttpDataSource.Factory().setUserAgent(userAgent));

        final Resources resources = context.getResources();
        final LicenseRequestCallback licenseRequestCallback = new LicenseRequestCallback(resources,
                packageName, failOnRefresh, wrappedKeyRequest, otp, playbackInfo, videoId,
                integrityConfig, licenseUrl, fallbackLicenseServers, drmCallback,
                resultListener, linkId, playerViewId, new Token(analyticsSessionId));

        // Sent as a header on every key request that drmCallback executes.
        drmCallback.setKeyRequestProperty("vdo-sdk", "Aegis/1.28.11");

        final DefaultDrmSessionManager.Builder drmSessionManagerBuilder =
                new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID,
                        l3Enforcement ? uuid -> createMediaDrm(configData, uuid) : FrameworkMediaDrm.DEFAULT_PROVIDER);
        // The custom load error policy applies only to online sessions; offline sessions keep the
        // library default.
        if(!offlineSession) {
            drmSessionManagerBuilder.setLoadErrorHandlingPolicy(new LicenseRequestCallback.LicenseLoadErrorPolicy());
        }
        final DefaultDrmSessionManager sessionManager = drmSessionManagerBuilder
                        .build(licenseRequestCallback);

        // restore the stored keys when a key set id is present
        if(drmConfiguration.getKeySetId() != null) {
            // Mode 0 is DefaultDrmSessionManager.MODE_PLAYBACK.
            sessionManager.setMode(0,
                    drmConfiguration.getKeySetId());
        }

        return sessionManager;
    }

    /**
     * With no key set id L3 is always forced; with one, detectSecurityLevel makes license requests
     * first, and L3 is forced unless L1 succeeds, so NOT_SET also forces L3. The uuid argument is
     * ignored, and an UnsupportedDrmException yields a DummyExoMediaDrm instead of an exception.
     */
    public final ExoMediaDrm createMediaDrm(byte[] configData, UUID uuid) {
        try {
            boolean attemptL3;
            if(configData == null) {
                attemptL3 = true;
            } else {
                attemptL3 = (detectSecurityLevel(configData) != SecurityLevel.L1);
            }
            final FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            if(attemptL3) {
                mediaDrm.setPropertyString("securityLevel", "L3");
            }
            return mediaDrm;
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * The success flag from onLicenseResult arrives as fromOnlineNotOffline and picks the session
     * registry entry.
     */
    public final AnalyticsSink getSession(final String videoId, boolean fromOnlineNotOffline) {
        return SessionRegistry.getInstance().getSession(videoId, fromOnlineNotOffline);
    }

    /**
     * Example: {"lastResumeTime":{"syncDelta":5,"resumeTime":120}} gives resume 120000 (seconds
     * times 1000) and sync 5; missing keys stay 0. Invalid JSON records a crash and returns a
     * default TimeRange.
     */
    public final TimeRange parseResumeSetting(String payLoad) {
        TimeRange timeRange = new TimeRange();
        long sync = 0, resume = 0;
        try {
            JSONObject jsonObject = new JSONObject(payLoad);
            if (jsonObject.has("lastResumeTime")) {
                JSONObject innerObject = jsonObject.getJSONObject("lastResumeTime");
                if (innerObject.has("syncDelta")) {
                    sync = innerObject.getLong("syncDelta");
                }
                if (innerObject.has("resumeTime")) {
                    resume = innerObject.getLong("resumeTime") * 1000;
                }
            }
            timeRange = new TimeRange(resume, sync);
        } catch (JSONException jsonException) {
            final DbAdapter dbAdapter = DbAdapter.getInstance(context);
            dbAdapter.recordCrash(jsonException, null, true);
        }
        return timeRange;
    }

    /**
     * Detects the security level by trying L1 first, then L3.
     *
     * @param configData key set id from the DRM configuration
     * @return The SecurityLevel that could be used, or NOT_SET if neither worked
     */
    public final SecurityLevel detectSecurityLevel(final byte[] configData) {
        // Both probe requests share this factory and its fixed user agent.
        DefaultHttpDataSource.Factory dataSourceFactory
                = new DefaultHttpDataSource.Factory().setUserAgent("VdoDrmSessionManagerProvider");
        SecurityLevel securityLevel;

        // Only DrmSessionException is caught; any other exception propagates to createMediaDrm,
        // which catches only UnsupportedDrmException.
        try {
            VdoUtils.requestOfflineLicense(dataSourceFactory, configData, SecurityLevel.L1);
            securityLevel = SecurityLevel.L1;
        } catch (DrmSession.DrmSessionException drmSessionException1) {
            try {
                VdoUtils.requestOfflineLicense(dataSourceFactory, configData, SecurityLevel.L3);
                securityLevel = SecurityLevel.L3;
            } catch (DrmSession.DrmSessionException drmSessionException2) {
                securityLevel = SecurityLevel.NOT_SET;
            }
        }

        return securityLevel;
    }

    public final void onLicenseResult(boolean success, String videoId, String playerViewId, String payLoad, long fetchTime) {

        // success decides whether the online or the offline analytics session is used.
        final AnalyticsSink session = getSession(videoId, success);

        // handle annotation
        String code = null;
        try {
            // A parse failure leaves code null; that null is still written to the database and is
            // broadcast as an empty string.
            code = parseAnnotationCode(payLoad);
        } catch (Exception e) {
            VdoUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
        }

        // infer resume settings from the payload
        TimeRange timeRange = parseResumeSetting(payLoad);

        // update offline db annotation
        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        // Runs even when code is null.
        dbAdapter.updateAnnotations(videoId, code);

        // Tags and metaData share one try, so a failure while sending tags also skips the metaData
        // check. Both are only logged, and the broadcasts below still run.
        try {
            // parse response and send tags to analytics
            JSONObject responseObj = new JSONObject(payLoad);
            if(responseObj.has("tags")) {
                PlaybackEvents.sendTags(session, responseObj.getString("tags"));
            }

            // check enf flag and broadcast the status
            if(responseObj.has("metaData")) {
                String newPayload = VdoUtils.decodeBinary(responseObj.getString("metaData"));
                // Tests two characters at offset 8 of the decoded text; startsWith returns false
                // for a shorter string, so no broadcast is sent.
                if(newPayload.startsWith("01", 8)) {
                    Intent intent = new Intent("enf_blocked_action");
                    intent.putExtra("enf_blocked", true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            VdoUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
        }

        // broadcast the annotation for the player view
        if (playerViewId != null && !playerViewId.isEmpty()) {
            Intent intent = new Intent("vdo_player_annotation_filter");
            intent.putExtra("vdo_player_view_id",
                    playerViewId);
            intent.putExtra("vdo_player_annotation",
                    code == null ? "" : code);

            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        }

        // broadcast the resume settings
        Intent intent = new Intent("server_resume_setting_action");
        intent.putExtra("server_resume_setting", timeRange);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);

        // send analytics log
        PlaybackEvents.sendLoadTime(session, fetchTime);
    }

    /**
     * Returns null when the key is absent and throws JSONException for a malformed payload;
     * onLicenseResult catches that.
     */
    public final String parseAnnotationCode(String payload) throws JSONException {
        String code = null;
        JSONObject jsonObject = new JSONObject(payload);
        if (jsonObject.has("annotationCode")) {
            code = jsonObject.getString("annotationCode");
        }
        return code;
    }
}
