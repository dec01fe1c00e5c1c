/*
 * Describes one download's progress and reads per-download metadata and offline licence state. The
 * factory methods build statuses for new or finished downloads, and fromDownload converts a media3
 * Download by mapping its state through mapState and parsing the JSON stored in the request's data
 * bytes. getScrubPath and getSecurityLevel read other keys from that same JSON. isLicenseExpired
 * finds the download through the DownloadTracker, picks a security level with getSecurityLevel,
 * and asks hasExpiredLicense, which queries the offline licence through fetchLicenseDurations.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.network.SecurityLevel;
import com.ralronia.aegis.core.playback.LicenseRequestCallback;
import com.ralronia.aegis.media.MediaInfo;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress info for a download.
 */
@SuppressWarnings("unused")
public final class DownloadStatus {

    /** MediaInfo instance corresponding to this download */
    @NonNull public final MediaInfo mediaInfo;

    /** Local storage folder of this download. */
    @Nullable public final String storageFolder;

    /**
     * Display title for this download instance
     */
    @Nullable public final String displayTitle;

    /**
     * Display description for this download instance; the factory methods leave it null, and
     * fromDownload takes it from the request JSON.
     */
    @Nullable public final String displayDescription;

    /**
     * Download state
     */
    public final int state;

    /** Failure reason. */
    public final int errorCode;

    /** Failure description. */
    @Nullable public final String errorDescription;

    /** Local path of the poster image of this download. */
    @Nullable public final String posterPath;

    /** Timestamp when this download was started. */
    public final long startTimeMs;

    /** Timestamp when this download status was last updated. */
    public final long updateTimeMs;

    /** File size, in bytes, of this download. */
    public final long totalBytes;

    /** Downloaded bytes of this download. */
    public final long downloadedBytes;

    /** Completion percentage of this download. */
    public final int percent;

    /** Flag indicating whether to save the downloaded video to storage. */
    public boolean saved;

    /**
     * Stores every value as given, with no range checks; folderId becomes storageFolder, and
     * percent is not derived from the byte counts, so callers keep them consistent themselves.
     */
    public DownloadStatus(MediaInfo mediaInfo, String folderId,
                           int state, int errorCode,
                           @Nullable String errorDescription,
                           long startTimeMs, long updateTimeMs,
                           long totalBytes, long downloadedBytes, int percent,
                           @Nullable String posterPath, boolean saved,
                           @Nullable String displayTitle, @Nullable String displayDescription) {
        this.mediaInfo = mediaInfo;
        this.storageFolder = folderId;
        this.state = state;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.posterPath = posterPath;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
        this.percent = percent;
        this.displayDescription = displayDescription;
        this.startTimeMs = startTimeMs;
        this.updateTimeMs = updateTimeMs;
        this.saved = saved;
        this.displayTitle = displayTitle;
    }

    /**
     * Status for a download that has just started: state code 2, errorCode -1, no error text, zero
     * downloaded bytes and zero percent, and no poster or display texts.
     */
    public static DownloadStatus createDownloading(MediaInfo mediaInfo, String folderId,
                                                   long startTimeMs, long updateTimeMs,
                                                   long totalBytes, boolean saved) {
        return new DownloadStatus(mediaInfo, folderId,
                2, -1,
                null, startTimeMs, updateTimeMs, totalBytes,
                0, 0, null, saved, null, null);
    }

    /**
     * Status for a finished download with state code 6; the caller supplies the error fields,
     * progress and poster, and the display title and description stay null.
     */
    public static DownloadStatus createCompleted(MediaInfo mediaInfo, String folderId, int errorCode,
                                                 String errorDescription,
                                                 long startTimeMs, long updateTimeMs,
                                                 long totalBytes, long downloadedBytes, int percent,
                                                 @Nullable String posterPath,
                                                 boolean saveOffline) {
        return new DownloadStatus(mediaInfo, folderId,
                6, errorCode, errorDescription,
                startTimeMs, updateTimeMs, totalBytes, downloadedBytes, percent,
                posterPath, saveOffline, null, null);
    }

    /**
     * The state goes through mapState, titles, paths and the offline flag come from the request's
     * JSON data, and byte counts and timestamps come from the Download itself. If the JSON does
     * not parse, every text field stays null and the duration stays 0.
     */
    public static DownloadStatus fromDownload(@NonNull Download download) {
        androidx.media3.exoplayer.offline.DownloadRequest request = download.request;
        int state = mapState(download.state);
        String title = null, description = null;
        String displayTitle = null, displayDescription = null;
        String storageDir = null;
        String posterPath = null;
        long durationMs = 0L;
        boolean saveToStorage = false; // default

        JSONObject requestData;
        try {
            // The request data bytes are decoded as UTF-8 JSON; a parse failure is logged and
            // treated as having no data rather than thrown.
            String requestDataStr = new String(download.request.data, Charsets.UTF_8);
            requestData = new JSONObject(requestDataStr);
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            requestData = null;
        }
        if (requestData != null) {
            try {
                // optString gives an empty string for an absent key, so with parsed JSON these
                // fields are empty rather than null when missing. They are read before the nested
                // dlspec lookup, so a missing or malformed dlspec keeps them and only leaves the
                // duration at 0.
                title = requestData.optString("title");
                displayTitle = requestData.optString("displayTitle");
                posterPath = requestData.optString("posterPath");
                storageDir = requestData.optString("localStorageFolder");
                saveToStorage = requestData.optBoolean("saved_offline", false); // in case json doesn't have this
                description = requestData.optString("description");
                displayDescription = requestData.optString("displayDescription");
                // dlspec and its dss.meta entry are JSON objects stored as strings, so each is
                // parsed again from its string value.
                JSONObject dlspec = new JSONObject(requestData.getString("dlspec"));
                JSONObject meta = new JSONObject(dlspec.getString("dss.meta"));
                String durationSecStr = meta.optString("duration", "0");
                // Duration is read as whole seconds, for example "125" or "125.6" gives 125000 ms.
                durationMs = (long) Double.parseDouble(durationSecStr) * 1000L;
            } catch (JSONException e) {
                VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
        }
        // Percent is rounded and then capped at 100, so 99.6 and 100.4 both become 100; a
        // completed download is forced to 100 whatever the rounding gives.
        int percent = Math.round(download.getPercentDownloaded());
        percent = Math.min(percent, 100);
        if (download.state == Download.STATE_COMPLETED) {
            percent = 100;
        }
        MediaInfo mediaInfo = new MediaInfo(2,
                request.toMediaItem().mediaId, title, description, durationMs);
        // Error code is always 1001 here; there is no error description.
        return new DownloadStatus(mediaInfo, storageDir,
                state, 1001, null,
                download.startTimeMs, download.updateTimeMs, download.contentLength,
                download.getBytesDownloaded(),
                percent, posterPath, saveToStorage, displayTitle, displayDescription);
    }

    /**
     * Returns the scrub_path entry of the request JSON, or an empty string when the data does not
     * parse or the key is absent.
     */
    public static String getScrubPath(Download download) {
        JSONObject requestData;
        try {
            String requestDataStr = new String(download.request.data, Charsets.UTF_8);
            requestData = new JSONObject(requestDataStr);
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            requestData = null;
        }
        if (requestData != null) {
            return requestData.optString("scrub_path");
        }
        return "";
    }

    /**
     * Maps a media3 download state to this class's state code, for example STATE_QUEUED gives 2,
     * STATE_DOWNLOADING 3 and STATE_STOPPED 4; any state not listed keeps the default 1.
     */
    public static int mapState(int state) {
        int result = 1;
        switch (state) {
            case Download.STATE_DOWNLOADING:
                result = 3;
                break;
            case Download.STATE_QUEUED:
                result = 2;
                break;
            case Download.STATE_COMPLETED:
                result = 5;
                break;
            case Download.STATE_FAILED:
                result = 6;
                break;
            case Download.STATE_REMOVING:
                result = 7;
                break;
            case Download.STATE_RESTARTING:
                result = 8;
                break;
            case Download.STATE_STOPPED:
                result = 4;
                break;
        }
        return result;
    }
    private static final String TAG = "DownloadStatus";

    /**
     * Request JSON key holding the security level; isLicenseExpired also uses it as the key in its
     * crash record.
     */
    private static final String JSON_KEY = "securityLevel";

    /**
     * Only the exact strings L1 and L3 map to a level; a missing key, unparseable data or any
     * other value gives NOT_SET.
     */
    public static SecurityLevel getSecurityLevel(androidx.media3.exoplayer.offline.DownloadRequest request) {
        SecurityLevel securityLevel = SecurityLevel.NOT_SET;
        JSONObject requestData;
        try {
            String requestDataStr = new String(request.data, Charsets.UTF_8);
            requestData = new JSONObject(requestDataStr);
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
            requestData = null;
        }
        if (requestData != null) {
            String level = "";
            // The has check avoids an exception for an absent key; a failed getString is only
            // logged at debug level and leaves the level empty.
            if (requestData.has(JSON_KEY)) {
                try {
                    level = requestData.getString(JSON_KEY);
                } catch (JSONException e) {
                    VdoUtils.logDebug(TAG, Log.getStackTraceString(e));
                }
            }
            if ("L1".equals(level)) {
                securityLevel = SecurityLevel.L1;
            }
            if ("L3".equals(level)) {
                securityLevel = SecurityLevel.L3;
            }
        }
        return securityLevel;
    }

    /**
     * A download that cannot be found counts as expired, and NOT_SET is tried as L1. If the query
     * throws a DrmSessionException it is retried at the other level, for example L3 then L1; if
     * both fail, the first exception is recorded as a crash along with the second level and false
     * is returned. Synchronized on this instance, as hasExpiredLicense is.
     */
    public synchronized boolean isLicenseExpired(Context context) {
        String userAgent = "DownloadStatus";
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        DownloadTracker downloadTracker = DownloadUtil.getDownloadNotifier(context);
        Download download = null;
        try {
            // A lookup IOException is logged and then handled like a missing download.
            download = downloadTracker.getDownload(mediaInfo.mediaId);
        } catch (IOException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (download == null) {
            return true;
        }
        byte[] keySetId = download.request.keySetId;
        // A download without offline keys (clear content) has no licence to expire.
        if (keySetId == null) return false;
        SecurityLevel securityLevel = getSecurityLevel(download.request);
        if (securityLevel == SecurityLevel.NOT_SET) {
            securityLevel = SecurityLevel.L1;
        }
        try {
            return hasExpiredLicense(keySetId, securityLevel, factory);
        } catch (DrmSession.DrmSessionException e) {
            // retry with the other security level
            SecurityLevel otherSecurityLevel =
                    securityLevel == SecurityLevel.L1 ? SecurityLevel.L3 : SecurityLevel.L1;
            try {
                return hasExpiredLicense(keySetId, otherSecurityLevel, factory);
            } catch (DrmSession.DrmSessionException e2) {
                JSONObject json = new JSONObject();
                try {
                    json.put(JSON_KEY, otherSecurityLevel);
                    DbAdapter dbAdapter = DbAdapter.getInstance(context);
                    dbAdapter.recordCrash(e, json.toString(), true);
                } catch (JSONException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Takes the smaller of the two remaining durations and calls the licence expired at zero or
     * less; for example (3600, 0) gives 0 and is expired, while (3600, 7200) gives 3600 and is
     * not.
     */
    public final synchronized boolean hasExpiredLicense(byte[] keySetId, SecurityLevel securityLevel,
                                      HttpDataSource.Factory factory)
            throws DrmSession.DrmSessionException {
        Pair<Long, Long> licenseDurationRemainingSec = fetchLicenseDurations(factory,
                keySetId, securityLevel);
        long durationSec = Math.min(licenseDurationRemainingSec.first,
                licenseDurationRemainingSec.second);
        return durationSec <= 0;
    }

    /**
     * The HTTP callback has no default licence URL; L1 uses the framework's default DRM provider,
     * and any other level goes through createDrm, which forces L3.
     */
    public final Pair<Long, Long> fetchLicenseDurations(HttpDataSource.Factory factory,
                                                   byte[] keySetId, SecurityLevel securityLevel)
            throws DrmSession.DrmSessionException {
        MediaDrmCallback drmCallback = new HttpMediaDrmCallback(null, false, factory);

        ExoMediaDrm.Provider drmProvider;
        if (securityLevel == SecurityLevel.L1) {
            drmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;
        } else {
            drmProvider = DownloadStatus::createDrm;
        }

        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, drmProvider)
                .setLoadErrorHandlingPolicy(new LicenseRequestCallback.LicenseLoadErrorPolicy())
                .setKeyRequestParameters(null)
                .build(drmCallback);
        DrmSessionEventListener.EventDispatcher eventDispatcher =
                new DrmSessionEventListener.EventDispatcher();
        OfflineLicenseHelper licenseHelper = new OfflineLicenseHelper(drmSessionManager,
                eventDispatcher);
        // The helper is released in finally so its resources are freed even when the query throws.
        try {
            return licenseHelper.getLicenseDurationRemainingSec(keySetId);
        } finally {
            licenseHelper.release();
        }
    }

    /**
     * Ignores the uuid argument, opens the framework DRM for C.WIDEVINE_UUID and sets its
     * securityLevel property to L3; if that DRM is unsupported on the device, a DummyExoMediaDrm
     * is returned instead of throwing.
     */
    public static ExoMediaDrm createDrm(UUID uuid) {
        try {
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            mediaDrm.setPropertyString("securityLevel", "L3");
            return mediaDrm;
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    }
}
