package com.ralronia.aegis.core.session;

import android.content.Context;
import android.util.Log;

import com.ralronia.aegis.core.dash.VdoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The playback analytics sessions, one per content id: the id decoded from the playback info, or
 * the session id for offline playback. The media item carries the same id as its media id.
 */
public final class SessionRegistry {

    private static final String TAG = "SessionRegistry";

    public static SessionRegistry instance;

    /**
     * Keyed by content id and used only inside synchronized methods of this class.
     */
    public final Map<String, AnalyticsSink> sessions = new HashMap<>();

    public static synchronized SessionRegistry getInstance() {
        if (instance == null) {
            instance = new SessionRegistry();
        }
        return instance;
    }

    /**
     * The open session of this content, or null. The offline flag is not part of the key: callers
     * pass it with differing meanings.
     */
    public synchronized AnalyticsSink getSession(String contentId, boolean offline) {
        return sessions.get(contentId);
    }

    /**
     * Opens a session with the analytics host. videoId is the otp or token, extraToken the encoded
     * playback info and externalTag the player id. Returns null when the session cannot be made.
     */
    public synchronized AnalyticsSink createSession(Context context, String sessionId, String videoId, String extraToken,
                                                    String externalTag, boolean offline, boolean playInBackground) {
        // Offline sessions use the given session id as their content id.
        String contentId = sessionId;
        if (!offline) {
            try {
                contentId = VdoUtils.decodeVideoId(extraToken);
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
        try {
            AnalyticsSink session = SessionUtils.createStreamingSession(context, contentId, extraToken, videoId,
                    !offline, SessionUtils.getViewerId(context), externalTag, playInBackground);
            // An earlier session under the same content id is replaced without being closed.
            sessions.put(contentId, session);
            return session;
        } catch (AnalyticsSink.SessionException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Closes the session, which sends what it still holds, and forgets it.
     */
    public synchronized void releaseSession(AnalyticsSink session) {
        // Removes one entry holding this session, found by value, so the caller need not know the
        // key. close runs even if no entry held it.
        sessions.values().remove(session);
        session.close();
    }
}
