/*
 * Runs an analytics session for an offline download and reuses a stored session id when one
 * exists. The superclass constructor calls init, which starts the handler thread, switches the
 * sender to DownloadHttpSession and schedules startSession. startSession adds the selected audio
 * and video tracks and the download location to the payload. It then resumes with the session id
 * stored for the media id, or requests a new id with that payload. A freshly obtained id starts
 * the periodic flush and is then saved through DbAdapter on the handler thread.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionHandler extends PlaybackSessionHandler {

    private static final String TAG = "DownloadSH";

    /**
     * Nullable; when null, no selectedTracks are added to the payload.
     */
    public final DownloadRequest downloadRequest;
    public final DbAdapter offlineStore;
    /**
     * Nullable; sent as downloadLocation in the payload only when set.
     */
    public final String downloadLocation;

    public DownloadSessionHandler(Context context, JSONObject payload, String videoId, Logger logger, String appIdentity, String appVersion, String viewerId, DownloadRequest downloadRequest, String downloadLocation, boolean playInBackground) throws SessionException {
        super(context, payload, videoId, logger, appIdentity, appVersion, viewerId, playInBackground);
        offlineStore = DbAdapter.getInstance(context);
        this.downloadRequest = downloadRequest;
        this.downloadLocation = downloadLocation;
    }

    @Override
    public void init() {
        startHandlerThread();
        this.sessionSender = new DownloadHttpSession();

        // startSession is posted to the handler thread 50 ms later instead of being called here.
        // init runs inside the superclass constructor, before this class's constructor has
        // assigned offlineStore and downloadRequest, which startSession reads.
        this.handler.postDelayed(this::startSession, 50);
    }

    public final void createEntry(String mediaId, String sessionId) {
        boolean success = offlineStore.insertSession(mediaId, sessionId);
        // A failed insert is only logged, so the next startSession for this media finds no stored
        // id and requests a new one.
        if (!success) VdoUtils.logError(TAG, "failed creating entry");
    }

    public final void createEntryAsync(String mediaId, String sessionId) {
        this.handler.post(() -> this.createEntry(mediaId, sessionId));
    }

    public final void requestSessionId() {
        try {
            Logger.info(TAG, "sending " + payload.toString());
            requestSession(payload.toString(), this::onSessionIdObtained);
        } catch (IOException e) {
            // The failure is only logged; no session id is set, so retryTask is never posted for
            // this handler.
            VdoUtils.logError(TAG, Log.getStackTraceString(new SessionException("Error creating default csh", e)));
        }
    }

    public final void startSession() {
        this.addSelectedTracks();

        String sessId = null;
        try {
            sessId = offlineStore.getSessionId(this.mediaId);
        } catch (SQLiteException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (sessId != null) {
            startWithSession(sessId);
            return;
        }

        requestSessionId();
    }

    public final void addSelectedTracks() {
        if (this.downloadRequest == null) return;

        JSONObject ts = new JSONObject();
        try {
            Track audio = null, video = null;
            // When several selected tracks share a type, the last one wins; e.g. selected indices
            // {0, 3} with tracks[0] video and tracks[3] audio give video = tracks[0] and audio =
            // tracks[3].
            for (int ti : this.downloadRequest.selections.selectedIndices) {
                Track t = this.downloadRequest.selections.options.tracks[ti];
                // track type 1 is audio, 2 is video
                if (t.type == 1) audio = t;
                if (t.type == 2) video = t;
            }
            // An empty object is still sent for a type that has no selected track.
            JSONObject audioTs = new JSONObject();
            if (audio != null) {
                audioTs.put("bitrateKbps", audio.bitrate);
                audioTs.put("language", audio.label);
            }
            JSONObject videoTs = new JSONObject();
            if (video != null) {
                videoTs.put("bitrateKbps", video.bitrate);
                videoTs.put("height", video.height);
                videoTs.put("width", video.width);
            }
            ts.put("audio", audioTs);
            ts.put("video", videoTs);
            payload.put("selectedTracks", ts);
            if (downloadLocation != null) {
                payload.put("downloadLocation", downloadLocation);
            }
        } catch (JSONException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    public final void startWithSession(String sessId) {
        setSessionId(sessId);
        this.handler.post(retryTask);
    }

    public final void onSessionIdObtained(String sessId) {

        if (sessId == null) {
            Log.e(TAG, "sessid not obtained");
            return;
        }
        Logger.info(TAG, "sessid obtained = "+sessId);
        synchronized (this) {
            // sessid obtained
            startWithSession(sessId);
        }
        // This is posted after the retryTask queued by startWithSession, so on the single handler
        // thread the first flush runs before the id is stored.
        this.createEntryAsync(this.mediaId, sessId);
    }
}
