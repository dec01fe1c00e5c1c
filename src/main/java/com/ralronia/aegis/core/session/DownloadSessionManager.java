/*
 * Keeps one analytics session per downloaded video and turns download callbacks into session
 * events. Both download callbacks first create a session on demand from the license token
 * parameters in the DownloadServiceSpec. They then queue a status event on the handler held in
 * sessions. Metadata failures from addMeta wait in pendingMeta until onDownloadChanged finds a
 * session for the download and replays them as metaFailed events. A downloadRemoved event closes
 * and drops the session and deletes its stored session id.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.download2.DetailedDownloadOptions;
import com.ralronia.aegis.core.download2.DownloadServiceSpec;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionManager {

    private static final String TAG = "DownloadSessionManager";

    public static DownloadSessionManager instance;

    /**
     * Maps a video id to its AnalyticsSink. An entry exists only after startSession succeeded, so
     * createSession tries again on later events when it failed.
     */
    public final Map sessions = new HashMap();
    /**
     * Holds JSONObject entries from addMeta until onDownloadChanged drains them into a session.
     */
    public ArrayList pendingMeta = new ArrayList();

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static DownloadSessionManager getInstance(){
        if (instance == null){
            instance = new DownloadSessionManager();
        }
        return instance;
    }

    public void addMeta(int errorCode, String errorMessage, boolean hasCronetFailed) {
        try {
            JSONObject metaFailed = new JSONObject();
            // The error message is stored under metaUrl and the failure flag under
            // isCronetEnabled.
            metaFailed.put("metaUrl", errorMessage);
            metaFailed.put("statusCode", errorCode);
            metaFailed.put("isCronetEnabled", hasCronetFailed);
            synchronized (this){
                this.pendingMeta.add(metaFailed);
            }
        }
        catch (JSONException ex) {
            Logger.error(TAG, Log.getStackTraceString(ex));
        }
    }

    public void onDownloadChanged(Context context, Download download, String eventName, DownloadRequest request) {
        synchronized (this){
            String videoId = download.request.id;
            DownloadServiceSpec downloadServiceSpec = DownloadServiceSpec.fromDownload(download, context);
            // This is a no-op when a session already exists for this id or no token parameters are
            // available.
            createSession(context, videoId, downloadServiceSpec, request,  DownloadStatus.fromDownload(download).storageFolder);
            DownloadStatus status = DownloadStatus.fromDownload(download);

            // save event payload
            try {
                JSONObject eventPayload = new JSONObject();
                eventPayload.put("status", status.state);
                eventPayload.put("totalSizeBytes", status.totalBytes);
                eventPayload.put("bytesDownloaded", status.downloadedBytes);
                eventPayload.put("downloadPercent", status.percent);
                eventPayload.put("lastModifiedTimestamp", status.updateTimeMs);
                Logger.debug(TAG, "save event " + eventName);
                synchronized (this){
                    // The handler is looked up by the status media id, while creation and removal
                    // use the download request id.
                    AnalyticsSink sessionHandler = (AnalyticsSink) this.sessions.get(status.mediaInfo.mediaId);
                    if (sessionHandler != null) {
                        sessionHandler.addEventWithPayload(eventName, eventPayload.toString());
                        // Queued meta failures go only to a session that exists; with none, they
                        // stay queued for a later event.
                        if (pendingMeta != null) {
                            for (Object metaFail : this.pendingMeta) {
                                sessionHandler.addEventWithPayload("metaFailed", ((JSONObject) metaFail).toString());
                            }
                            pendingMeta.clear();
                            pendingMeta = new ArrayList();
                        }
                    }
                }
                // The removal event was queued above before close. This matters because
                // PlaybackSessionHandler drops events once closed and flushes pending ones while
                // closing.
                if(eventName.equals("downloadRemoved")) {
                    if(sessions.containsKey(videoId)) {
                        AnalyticsSink sessionHandler = (AnalyticsSink) this.sessions.get(videoId);
                        Objects.requireNonNull(sessionHandler);
                        sessionHandler.close();
                        this.sessions.remove(videoId);
                    }
                    // This runs even when no handler is held, so a later download of this video
                    // finds no stored id and requests a fresh session.
                    removeStore(context, videoId);
                }
            }
            catch (JSONException ex) {
                Logger.error(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    public void onDownloadStatusChanged(Context context, DownloadStatus status, String eventName, DownloadServiceSpec downloadServiceSpec, DownloadRequest request, String downloadLocation) {
        synchronized (this){
            // Uses the caller's spec and location instead of deriving them from a Download, and
            // neither replays pendingMeta nor handles removal.
            createSession(context, status.mediaInfo.mediaId, downloadServiceSpec, request, downloadLocation);

            // save event payload
            try {
                JSONObject eventPayload = new JSONObject();
                eventPayload.put("status", status.state);
                eventPayload.put("reason", status.errorCode);
                eventPayload.put("reasonDescription", status.posterPath);
                eventPayload.put("lastModifiedTimestamp", status.updateTimeMs);
                Logger.debug(TAG, "save event " + eventName);
                synchronized (this){
                    AnalyticsSink sessionHandler = (AnalyticsSink) this.sessions.get(status.mediaInfo.mediaId);
                    if (sessionHandler != null){
                        sessionHandler.addEventWithPayload(eventName, eventPayload.toString());
                    }
                }
            }
            catch (JSONException ex) {
                Logger.error(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    public final void removeStore(Context context, String videoId) {
        DbAdapter offlineStore = DbAdapter.getInstance(context);
        offlineStore.deleteSession(videoId);
    }

    public final void createSession(Context context, String videoId, DownloadServiceSpec downloadServiceSpec, DownloadRequest downloadRequest, String downloadLocation) {
        if (sessions.containsKey(videoId) || downloadServiceSpec == null) {
            return;
        }

        // Expected to be a JSON object string with playbackInfo and token fields; e.g.
        // {"playbackInfo":"p","token":"t"} starts a session with playbackInfo p and otp t. A
        // missing field throws JSONException, which is logged, and no session is made.
        String otpStr = downloadServiceSpec.getValue("dss.lictokenparams");
        if (otpStr == null) {
            return;
        }

        try {
            JSONObject otp = new JSONObject(otpStr);
            startSession(context, videoId, otp.getString("playbackInfo"), otp.getString("token"), SessionUtils.getViewerId(context), downloadRequest, downloadLocation);
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    public final void startSession(Context context, String videoId, String playbackInfo, String otp, String viewerId, DownloadRequest downloadRequest, String downloadLocation) {
        // customPlayerId is read from the request's options, and the cast throws
        // ClassCastException unless they are DetailedDownloadOptions; with no request it is null.
        String extraData = downloadRequest != null ? ((DetailedDownloadOptions)downloadRequest.selections.options).customPlayerId : null;
        try {
            AnalyticsSink sessionHandler = SessionUtils.createOfflineSession(context, videoId, playbackInfo, otp, viewerId, downloadRequest, downloadLocation, extraData, false);
            this.sessions.put(videoId, sessionHandler);
        } catch (AnalyticsSink.SessionException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }
}
