/*
 * Base of one analytics session. The constructor writes the app, viewer and SDK session fields
 * into the caller's payload and records the creation time. Subclasses implement the abstract
 * recording calls. Beats get their numbers from getIndex and their body from buildState, and
 * timestamp measures time since creation. The session counts as open only once sessionId is set;
 * nothing in this class sets it.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics session with the analytics host. The payload sent when the session is opened is
 * the playback body plus the app, viewer and SDK session details; the id the host answers with is
 * kept in sessionId.
 */
public abstract class AnalyticsSink {

    /**
     * Wraps the JSONException from building the payload, so callers catch one checked type.
     */
    public static class SessionException extends Exception {
        public SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The caller's own object, changed in place by the constructor.
     */
    public final JSONObject payload;
    public final String mediaId;
    public final Logger logger;
    /**
     * Set when the session is built; timestamp is measured from it.
     */
    public final long startTime = System.currentTimeMillis();

    /**
     * Null until the host has answered the session request.
     */
    public volatile String sessionId;
    public String techValue;
    public boolean started;
    /**
     * The last beat number handed out; it is 0 until the first getIndex call.
     */
    public int index;

    public AnalyticsSink(Context context, JSONObject payload, String mediaId, Logger logger, String appIdentity,
                         String appVersion, String viewerId, boolean playInBackground) throws SessionException {
        this.payload = payload;
        this.mediaId = mediaId;
        this.logger = logger;
        try {
            // With org.json, putting a null value removes the key, so a null appIdentity,
            // appVersion or viewerId is left out of the payload rather than stored as null.
            payload.put("appId", appIdentity);
            payload.put("appVersion", appVersion);
            payload.put("viewerId", viewerId);
            payload.put("sdkSessionId", SessionUtils.getSessionId());
            payload.put("playInBackground", playInBackground);
        } catch (JSONException e) {
            throw new SessionException("Error creating session payload", e);
        }
    }

    /**
     * A session is open once its id is known.
     */
    public boolean isOpen() {
        return sessionId != null;
    }

    /**
     * Milliseconds since this session was created.
     */
    public long timestamp() {
        // Uses the wall clock, so a clock change during the session shifts the result and can make
        // it negative.
        return System.currentTimeMillis() - startTime;
    }

    /**
     * The sequence number of the next state beat: 1, 2, 3 ...
     */
    public synchronized int getIndex() {
        // Increments under the object lock, so concurrent callers never get the same number; the
        // int wraps after Integer.MAX_VALUE.
        return ++index;
    }

    /**
     * The player state sent as one beat.
     */
    public static JSONObject buildState(int index, int position, int bufferedAhead, int state, int totalPlayed,
                                        int totalCovered, int volume, boolean buffering, boolean fullScreen,
                                        int viewWidth, int viewHeight, boolean visible, boolean focused,
                                        boolean audible, String quality, int bitrate, String captionLanguage)
            throws JSONException {
        // A null quality or captionLanguage drops that key from the beat instead of writing null.
        return new JSONObject()
                .put("index", index)
                .put("position", position)
                .put("bufferedAhead", bufferedAhead)
                .put("state", state)
                .put("totalPlayed", totalPlayed)
                .put("totalCovered", totalCovered)
                .put("volume", volume)
                .put("buffering", buffering)
                .put("fullScreen", fullScreen)
                .put("viewWidth", viewWidth)
                .put("viewHeight", viewHeight)
                .put("visible", visible)
                .put("focused", focused)
                .put("audible", audible)
                .put("quality", quality)
                .put("bitrate", bitrate)
                .put("captionLanguage", captionLanguage);
    }

    public abstract void close();

    public abstract void recordCoverage(int time);

    public abstract void setLicenseLoadDuration(long licenseLoadDuration);

    public abstract void addEvent(Integer eventId, String eventName, String payload);

    public abstract void addBeat(String beatJson);

    public abstract void addEventWithPayload(String name, String payloadJson);

    public abstract void setTrackInfo(String mediaId, String mediaTitle, int duration, String[] techList);

    public abstract void setUserIdAndTags(String uid, String[] tags);

    public abstract void setDecoderInfo(JSONArray caps);

    public abstract void setPerfInfo(JSONObject perf);

    public abstract void addTrace(JSONObject trace, String eventName, String payload);

    public abstract void setMetaLoadDuration(long metaLoadDuration);

    public abstract void setCaptionSearch(String s);

    public abstract void setWidevineInfo(JSONObject widevineInfo);

    public abstract void addResume(String type);

    public abstract void setTech(String tech);

    public abstract void addTrackSupport(String tracksJson);
}
