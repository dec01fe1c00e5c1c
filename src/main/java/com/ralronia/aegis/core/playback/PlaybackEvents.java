package com.ralronia.aegis.core.playback;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.PlaybackStats;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.media.Track;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn playback events into analytics calls. Nearly every sender returns
 * without doing anything when the sink is null, so callers may pass null when analytics is off.
 */
abstract class PlaybackEvents {
    // utils

    public static Integer getErrorCode(PlaybackError error) {
        return error.code;
    }

    public static JSONObject buildErrorJson(PlaybackError error) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("hasError", true);
        json.put("message", error.description);
        json.put("vdo", error.code);
        return json;
    }

    // analytics-related convenience methods

    public static void sendSessionInfo(AnalyticsSink analyticsSink, String token, String mediaId, int clientType, String[] tags) {
        if (analyticsSink != null) {
            analyticsSink.i(token, mediaId, clientType, tags);
        }
    }

    /**
     * Tag parsing is best effort. If the JSON is malformed, the parsed user id and tags are
     * skipped, but the raw string is still sent as a "tags" event below.
     */
    public static void sendTags(AnalyticsSink analyticsSink, String tagsString) {
        if (analyticsSink != null) {
            try {
                JSONObject tagsJson = new JSONObject(tagsString);

                String sessionUserId = tagsJson.has("userId")? tagsJson.getString("userId"):null;
                JSONArray tagsJsonArray = tagsJson.has("tags")? tagsJson.getJSONArray("tags"):null;
                int tagsJsonArraySize = tagsJsonArray != null? tagsJsonArray.length(): 0;

                // An empty or missing "tags" array becomes null rather than a zero-length array. A
                // missing "userId" is also passed on as null.
                String[] tagsArray = tagsJsonArraySize > 0? new String[tagsJsonArraySize]: null;

                if (tagsArray != null) {
                    for (int n = 0; n < tagsJsonArraySize; n++) {
                        tagsArray[n] = tagsJsonArray.getString(n);
                    }
                }

                analyticsSink.j(sessionUserId, tagsArray);
            } catch (JSONException e) {
                // do nothing
            }

            // This runs outside the try block so that the raw tags string is reported even when
            // parsing failed.
            analyticsSink.h("tags", tagsString);
        }
    }

    public static void sendEventBatch(AnalyticsSink analyticsSink, JSONArray eventArray) {
        if (analyticsSink != null) {
            analyticsSink.k(eventArray);
        }
    }

    public static void sendEvent(AnalyticsSink analyticsSink, String event) {
        if (analyticsSink != null) {
            analyticsSink.h(event, null);
        }
    }

    public static void sendAudioCdc(AnalyticsSink analyticsSink, String cdc) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("cdc", cdc);
            analyticsSink.h("acdc", json.toString());
        }
    }

    public static void sendVideoCdc(AnalyticsSink analyticsSink, String cdc) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("cdc", cdc);
            analyticsSink.h("vcdc", json.toString());
        }
    }

    public static void sendVideoSize(AnalyticsSink analyticsSink, int width, int height, float ar) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("w", width);
            json.put("h", height);
            json.put("pr", ar);
            analyticsSink.h("vsize", json.toString());
        }
    }

    public static void sendLoadTime(AnalyticsSink analyticsSink, long loadTimeMillis) {
        if (analyticsSink != null) {
            analyticsSink.e(loadTimeMillis);
        }
    }

    public static void sendLicenseDuration(AnalyticsSink analyticsSink, long licenseMillis, long serveMillis) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("license", licenseMillis);
            json.put("playback", serveMillis);
            analyticsSink.h("licenseDuration", json.toString());
        }
    }

    public static void sendSeekState(AnalyticsSink analyticsSink, boolean isStart, int targetMillis) throws JSONException {
        if (analyticsSink != null) {
            // json payload has target time
            JSONObject json = new JSONObject();
            json.put("target", targetMillis);
            analyticsSink.h(isStart? "seekStart": "seekComplete", json.toString());
        }
    }

    public static void sendBufferState(AnalyticsSink analyticsSink, boolean isStart) {
        if (analyticsSink != null) {
            sendEvent(analyticsSink, isStart? "bufferStart":"bufferStop");
        }
    }

    public static void sendTrackChange(AnalyticsSink analyticsSink, Track[] tracks) throws JSONException {
        if (analyticsSink != null) {
            JSONArray jsonArray = new JSONArray();
            for (Track track: tracks) {
                JSONObject tj = new JSONObject();
                tj.put("type", track.type);
                tj.put("codec", track.codec);
                tj.put("height", track.height);
                tj.put("width", track.width);
                tj.put("mimeType", track.mimeType);
                tj.put("bitrate", track.bitrate);
                jsonArray.put(tj);
            }
            analyticsSink.h("trackChange", jsonArray.toString());
        }
    }

    /**
     * Any exception is swallowed here, so a null otpJson never reaches the caller.
     */
    public static void sendMetaFailed(AnalyticsSink analyticsSink, JSONObject otpJson) {
        try {
            if (analyticsSink != null) {
                analyticsSink.h("metaFailed", otpJson.toString());
            }
        } catch (Exception e) {}
    }

    /**
     * Unlike the other senders, this one has no null check on the sink. A null sink throws a
     * NullPointerException.
     */
    public static void sendLoaded(AnalyticsSink analyticsSink, boolean newSession) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("newSession", newSession);
        analyticsSink.h("loaded", json.toString());
    }

    public static void sendGotMeta(AnalyticsSink analyticsSink, String dataString) {
        if (analyticsSink != null) {
            analyticsSink.h("gotMeta", dataString);
        }
    }

    public static void sendTimestamp(AnalyticsSink analyticsSink, long timestamp) {
        if (analyticsSink != null) {
            analyticsSink.o(timestamp);
        }
    }

    public static void sendMetadata(AnalyticsSink analyticsSink, JSONObject json) {
        if (analyticsSink != null) {
            analyticsSink.q(json);
        }
    }

    public static void sendDrmSession(AnalyticsSink analyticsSink, String dataString) {
        if (analyticsSink != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("State", dataString);
                analyticsSink.h("DrmSession", json.toString());
            } catch (Exception e) {}
        }
    }

    public static void sendVdoId(AnalyticsSink analyticsSink, String id) {
        if (analyticsSink != null) {
            analyticsSink.u(id);
        }
    }

    /**
     * Assumes that error.httpErrorInfo is non-null. The response is cut to 1000 characters to
     * bound the payload size.
     */
    public static void sendLoadError(AnalyticsSink analyticsSink, String errName, String osv, PlaybackError error) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("name", error.httpErrorInfo.name);
            json.put("errorCode", error.code);
            json.put("errorClass", errName);
            json.put("network", osv);
            json.put("statusCode", error.httpErrorInfo.errorCode);
            json.put("url", error.httpErrorInfo.url);
            json.put("response", VdoUtils.truncate(error.httpErrorInfo.response, 1000));
            // Muted errors go through f with only the numeric code and the "mutedError" label.
            // Other errors go through m with the full error JSON and the "loadError" label.
            if (error.httpErrorInfo.muted) {
                analyticsSink.f(getErrorCode(error), "mutedError", json.toString());
            } else {
                analyticsSink.m(
                        buildErrorJson(error),
                        "loadError",
                        json.toString());
            }
        }
    }

    /**
     * Same payload as sendLoadError. The only difference is that unmuted errors are labelled
     * "error" instead of "loadError".
     */
    public static void sendPlaybackError(AnalyticsSink analyticsSink, String errName, String osv, PlaybackError error) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("name", error.httpErrorInfo.name);
            json.put("errorCode", error.code);
            json.put("errorClass", errName);
            json.put("network", osv);
            json.put("statusCode", error.httpErrorInfo.errorCode);
            json.put("url", error.httpErrorInfo.url);
            json.put("response", VdoUtils.truncate(error.httpErrorInfo.response, 1000));
            if (error.httpErrorInfo.muted) {
                analyticsSink.f(getErrorCode(error), "mutedError", json.toString());
            } else {
                analyticsSink.m(
                        buildErrorJson(error),
                        "error",
                        json.toString());
            }
        }
    }

    /**
     * Optional stats are left out of the JSON when they are unset (C.TIME_UNSET or C.LENGTH_UNSET)
     * rather than sent as sentinel values.
     */
    public static void sendPlaybackStats(AnalyticsSink analyticsSink, PlaybackStats playbackStats) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();

            json.put("droppedFramesRate", DrmHelper.INSTANCE.formatRate(playbackStats.a()));
            json.put("audioUnderrunRate", playbackStats.H);

            json.put("rebufferCount", playbackStats.n);
            json.put("rebufferRate", DrmHelper.INSTANCE.formatRate(playbackStats.e()));
            json.put("rebufferTimeRatio", DrmHelper.INSTANCE.formatRate(playbackStats.f()));
            if (playbackStats.o != C.TIME_UNSET) {
                json.put("maxRebufferTime", playbackStats.o);
            }

            if (playbackStats.b() != C.LENGTH_UNSET)
                json.put("meanBandwidth", playbackStats.b() / 1000);

            if (playbackStats.i != C.TIME_UNSET) {
                json.put("joinTime", playbackStats.i);
            }
            if (playbackStats.c() != C.TIME_UNSET) {
                json.put("meanSeekTime", playbackStats.c());
            }
            analyticsSink.l(json);
        }
    }

    // maps play-when-ready, player state and preload flag to a single state code (-1, 1, 2 or 3)
    public static int mapPlaybackState(boolean playWhenReady, int playbackState, boolean preloading) {
        // The checks run in priority order. Not playing-when-ready wins over ended, and ended wins
        // over preloading. So a paused player that has ended still maps to -1.
        if (!playWhenReady) {
            return -1;
        } else if (playbackState == Player.STATE_ENDED) {
            return 3;
        } else if (preloading) {
            return 1;
        } else {
            return 2;
        }
    }
}
