/*
 * Static helpers that collect what an analytics session needs: the app identity and version from
 * the Context, a viewer id stored in preferences, and a JSON body that describes the playback
 * source and its auth. createStreamingSession and createOfflineSession combine these into a
 * PlaybackSessionHandler or a DownloadSessionHandler. The offline variant always marks the source
 * as offline and passes a null logger.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralronia.aegis.core.dash.AegisPrefs;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.offline.DownloadRequest;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionUtils {

    public interface SessionCallback {
        void onResult(String session);
    }

    public static String randomHexId() {
        // A UUID string without its four hyphens leaves 32 hex characters, the length getViewerId
        // accepts.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getAppIdentity(Context context) {
        // A null context or a null package name produces "android:NA".
        if (context == null) return "android:NA";
        String appPackage = context.getPackageName();
        return "android:" + (appPackage != null ? appPackage : "NA");
    }

    public static JSONObject buildPlaybackJson(String playbackInfo, String auth, boolean streamingSrc, String playerId) {
        // build body
        String sourceType = null;
        JSONObject body = new JSONObject();
        try {
            sourceType = streamingSrc ? "streaming" : "offline";
            body.put("playbackInfo", playbackInfo);
            // A null auth leaves out both auth keys. A JWT-shaped value is sent as "token", and
            // any other value as "otp" with authType "otp".
            if(auth != null){
                if(VdoUtils.isJwt(auth)){
                    body.put("token", auth);
                    body.put("authType", "token");
                }else{
                    body.put("otp", auth);
                    body.put("authType", "otp");
                }

            }
            body.put("sourceType", sourceType);
            // org.json drops a key whose value is null, so a null playerId or playbackInfo leaves
            // that key out of the body.
            body.put("theme", playerId);
        } catch (JSONException e) {
            // The error is logged and the body built so far is still returned.
            Logger.e("CSEI", Log.getStackTraceString(e));
        }
        return body;
    }

    public static String getSessionId(){
        SdkSession sdkSession=SdkSession.getInstance();
        return sdkSession.getSessionId();
    }
    public static String getAppVersion(Context context) {
        // Returns an empty string when the context is null or the package is not found;
        // versionName itself may still be null.
        String appVersion = "";
        if(context == null){
            return appVersion;
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(SessionUtils.class.getName(), Log.getStackTraceString(e));
        }
        if(packageInfo != null){
            appVersion = packageInfo.versionName;
        }
        return appVersion;
    }

    /**
     * 32 char identifier shared across all sessions
     */
    public static String getViewerId(Context context) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        AegisPrefs prefs = AegisPrefs.getInstance(context);
        String viewerId = prefs.getString("clipstat_viewer");
        // A missing cached value, or one not exactly 32 characters long, is replaced and saved, so
        // later calls return the same id.
        if (viewerId == null || viewerId.length() != 32) {
            // generate viewer id and cache it
            viewerId = randomHexId();
            prefs.putString("clipstat_viewer", viewerId);
        }
        return viewerId;
    }

    /**
     * The otp argument becomes the body's auth entry, while mediaId is passed to the handler
     * separately.
     */
    public static AnalyticsSink createStreamingSession(Context context, String mediaId, String playbackInfo, String otp,
                                                       boolean streamingSrc, String viewerId, String playerId, boolean playInBackground) throws AnalyticsSink.SessionException {
        // streamingSrc sets sourceType to "streaming" or "offline", and otp fills the body's auth
        // entry.
        JSONObject playbackStatusJson = buildPlaybackJson(playbackInfo, otp, streamingSrc, playerId);
        Logger logger = Logger.getInstance(context);
        String appIdentity = SessionUtils.getAppIdentity(context);
        String appVersion = SessionUtils.getAppVersion(context);
        return new PlaybackSessionHandler(context, playbackStatusJson, mediaId, logger, appIdentity, appVersion,viewerId,playInBackground);
    }
    public static AnalyticsSink createOfflineSession(Context context, String mediaId, String playbackInfo, String otp,
                                                     String viewerId, DownloadRequest downloadRequest, String downloadLocation, String playerId, boolean playInBackground) throws AnalyticsSink.SessionException {
        JSONObject playbackStatusJson = buildPlaybackJson(playbackInfo, otp, false, playerId);
        String appIdentity = SessionUtils.getAppIdentity(context);
        String appVersion = SessionUtils.getAppVersion(context);
        // Unlike the streaming variant, this passes no Logger to the handler.
        return new DownloadSessionHandler(context, playbackStatusJson, mediaId, null, appIdentity, appVersion,viewerId,downloadRequest,downloadLocation, playInBackground);
    }
}
