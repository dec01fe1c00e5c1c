/*
 * Converts player, DRM, seek, buffering, track and error information into payloads for an
 * AnalyticsSink. It either calls the sink's dedicated setters or adds named events whose payload
 * is a JSON string. Most senders build a fresh JSONObject on each call and serialise it with
 * toString, so events reach the sink as strings. Error reporting reads the HTTP details carried by
 * PlaybackError and sends muted errors as plain events and all others as traces. mapPlaybackState
 * is a pure helper that never touches the sink.
 */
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
 * Static helpers that turn playback events into analytics calls. Every sender returns
 * without doing anything when the sink is null, so callers may pass null when analytics is off.
 */
abstract class PlaybackEvents {
    // utils

    public static Integer getErrorCode(PlaybackError error) {
        // Returns the code field unchanged; it serves as the event code for muted errors.
        return error.code;
    }

    public static JSONObject buildErrorJson(PlaybackError error) throws JSONException {
        // Builds the error summary passed as the first argument of addTrace for unmuted errors:
        // hasError is always true, message carries the description, and the key vdo carries the
        // error code.
        JSONObject json = new JSONObject();
        json.put("hasError", true);
        json.put("message", error.description);
        json.put("vdo", error.code);
        return json;
    }

    // analytics-related convenience methods

    public static void sendSessionInfo(AnalyticsSink analyticsSink, String token, String mediaId, int clientType, String[] tags) {
        if (analyticsSink != null) {
            // Arguments are passed through without validation.
            analyticsSink.setTrackInfo(token, mediaId, clientType, tags);
        }
    }

    public static void sendTags(AnalyticsSink analyticsSink, String tagsString) {
        if (analyticsSink != null) {
            try {
                // A tagsString that is not valid JSON throws here, which skips setUserIdAndTags,
                // yet the raw string is still sent as the tags event below.
                JSONObject tagsJson = new JSONObject(tagsString);

                String sessionUserId = tagsJson.has("userId")? tagsJson.getString("userId"):null;
                JSONArray tagsJsonArray = tagsJson.has("tags")? tagsJson.getJSONArray("tags"):null;
                int tagsJsonArraySize = tagsJsonArray != null? tagsJsonArray.length(): 0;

                // A missing or empty tags array gives null rather than a zero-length array. For
                // example, {"userId":"u1","tags":["a","b"]} yields user u1 and tags [a, b], while
                // {"tags":[]} yields a null user and null tags.
                String[] tagsArray = tagsJsonArraySize > 0? new String[tagsJsonArraySize]: null;

                if (tagsArray != null) {
                    for (int n = 0; n < tagsJsonArraySize; n++) {
                        tagsArray[n] = tagsJsonArray.getString(n);
                    }
                }

                analyticsSink.setUserIdAndTags(sessionUserId, tagsArray);
            } catch (JSONException e) {
                // do nothing
            }

            // Sent on every call that has a sink, whether or not parsing succeeded.
            analyticsSink.addEventWithPayload("tags", tagsString);
        }
    }

    public static void sendDecoderInfo(AnalyticsSink analyticsSink, JSONArray eventArray) {
        if (analyticsSink != null) {
            analyticsSink.setDecoderInfo(eventArray);
        }
    }

    public static void sendEvent(AnalyticsSink analyticsSink, String event) {
        if (analyticsSink != null) {
            // Events sent this way carry a null payload.
            analyticsSink.addEventWithPayload(event, null);
        }
    }

    public static void sendAudioCdc(AnalyticsSink analyticsSink, String cdc) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("cdc", cdc);
            analyticsSink.addEventWithPayload("acdc", json.toString());
        }
    }

    public static void sendVideoCdc(AnalyticsSink analyticsSink, String cdc) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("cdc", cdc);
            analyticsSink.addEventWithPayload("vcdc", json.toString());
        }
    }

    public static void sendVideoSize(AnalyticsSink analyticsSink, int width, int height, float ar) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("w", width);
            json.put("h", height);
            // The aspect ratio goes out under the key pr; a NaN or infinite value makes put throw
            // JSONException, so nothing is sent.
            json.put("pr", ar);
            analyticsSink.addEventWithPayload("vsize", json.toString());
        }
    }

    public static void sendLoadTime(AnalyticsSink analyticsSink, long loadTimeMillis) {
        if (analyticsSink != null) {
            analyticsSink.setLicenseLoadDuration(loadTimeMillis);
        }
    }

    public static void sendLicenseDuration(AnalyticsSink analyticsSink, long licenseMillis, long serveMillis) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("license", licenseMillis);
            // Both durations are in milliseconds, and the serve time is published under the key
            // playback.
            json.put("playback", serveMillis);
            analyticsSink.addEventWithPayload("licenseDuration", json.toString());
        }
    }

    public static void sendSeekState(AnalyticsSink analyticsSink, boolean isStart, int targetMillis) throws JSONException {
        if (analyticsSink != null) {
            // json payload has target time
            JSONObject json = new JSONObject();
            json.put("target", targetMillis);
            // Both ends of a seek use the same payload shape; isStart only picks the event name.
            analyticsSink.addEventWithPayload(isStart? "seekStart": "seekComplete", json.toString());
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
            // tracks must be non-null. Each track becomes one object in array order, so an empty
            // array sends the payload [].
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
            analyticsSink.addEventWithPayload("trackChange", jsonArray.toString());
        }
    }

    public static void sendMetaFailed(AnalyticsSink analyticsSink, JSONObject otpJson) {
        try {
            // Unlike the other senders, this one swallows any exception, including the one raised
            // when a null otpJson fails on toString.
            if (analyticsSink != null) {
                analyticsSink.addEventWithPayload("metaFailed", otpJson.toString());
            }
        } catch (Exception e) {}
    }

    public static void sendLoaded(AnalyticsSink analyticsSink, boolean newSession) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            json.put("newSession", newSession);
            analyticsSink.addEventWithPayload("loaded", json.toString());
        }
    }

    public static void sendGotMeta(AnalyticsSink analyticsSink, String dataString) {
        if (analyticsSink != null) {
            analyticsSink.addEventWithPayload("gotMeta", dataString);
        }
    }

    public static void sendMetaLoadDuration(AnalyticsSink analyticsSink, long timestamp) {
        if (analyticsSink != null) {
            analyticsSink.setMetaLoadDuration(timestamp);
        }
    }

    public static void sendWidevineInfo(AnalyticsSink analyticsSink, JSONObject json) {
        if (analyticsSink != null) {
            analyticsSink.setWidevineInfo(json);
        }
    }

    public static void sendDrmSession(AnalyticsSink analyticsSink, String dataString) {
        if (analyticsSink != null) {
            try {
                JSONObject json = new JSONObject();
                // The DRM state string is wrapped under the key State, and any failure is ignored.
                json.put("State", dataString);
                analyticsSink.addEventWithPayload("DrmSession", json.toString());
            } catch (Exception e) {}
        }
    }

    public static void sendTech(AnalyticsSink analyticsSink, String id) {
        if (analyticsSink != null) {
            analyticsSink.setTech(id);
        }
    }

    public static void sendLoadError(AnalyticsSink analyticsSink, String errName, String osv, PlaybackError error) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();
            // error and its httpErrorInfo must be non-null. The payload mirrors the HTTP details
            // and adds the PlaybackError code, the caller's class name and the network string. The
            // response text goes through VdoUtils.truncate with a limit of 1000.
            json.put("name", error.httpErrorInfo.name);
            json.put("errorCode", error.code);
            json.put("errorClass", errName);
            json.put("network", osv);
            json.put("statusCode", error.httpErrorInfo.errorCode);
            json.put("url", error.httpErrorInfo.url);
            json.put("response", VdoUtils.truncate(error.httpErrorInfo.response, 1000));
            // Muted errors are recorded as a mutedError event keyed by the error code instead of a
            // loadError trace.
            if (error.httpErrorInfo.muted) {
                analyticsSink.addEvent(getErrorCode(error), "mutedError", json.toString());
            } else {
                analyticsSink.addTrace(
                        buildErrorJson(error),
                        "loadError",
                        json.toString());
            }
        }
    }

    /**
     * Builds the same payload as sendLoadError; the only difference is that unmuted errors are
     * traced under the name error instead of loadError.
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
                analyticsSink.addEvent(getErrorCode(error), "mutedError", json.toString());
            } else {
                analyticsSink.addTrace(
                        buildErrorJson(error),
                        "error",
                        json.toString());
            }
        }
    }

    public static void sendPlaybackStats(AnalyticsSink analyticsSink, PlaybackStats playbackStats) throws JSONException {
        if (analyticsSink != null) {
            JSONObject json = new JSONObject();

            // Ratios pass through DrmHelper's formatRate, while the key audioUnderrunRate carries
            // the total underrun count unchanged.
            json.put("droppedFramesRate", DrmHelper.instance.formatRate(playbackStats.getDroppedFramesRate()));
            json.put("audioUnderrunRate", playbackStats.totalAudioUnderruns);

            json.put("rebufferCount", playbackStats.totalRebufferCount);
            json.put("rebufferRate", DrmHelper.instance.formatRate(playbackStats.getRebufferRate()));
            json.put("rebufferTimeRatio", DrmHelper.instance.formatRate(playbackStats.getRebufferTimeRatio()));
            // PlaybackStats reports unknown values as C.TIME_UNSET or C.LENGTH_UNSET, so those
            // keys are left out rather than sending the marker value.
            if (playbackStats.maxRebufferTimeMs != C.TIME_UNSET) {
                json.put("maxRebufferTime", playbackStats.maxRebufferTimeMs);
            }

            // Mean bandwidth is in bits per second, and integer division turns it into kilobits;
            // for example, 2,500,600 becomes 2500.
            if (playbackStats.getMeanBandwidth() != C.LENGTH_UNSET)
                json.put("meanBandwidth", playbackStats.getMeanBandwidth() / 1000);

            if (playbackStats.totalValidJoinTimeMs != C.TIME_UNSET) {
                json.put("joinTime", playbackStats.totalValidJoinTimeMs);
            }
            if (playbackStats.getMeanSeekTimeMs() != C.TIME_UNSET) {
                json.put("meanSeekTime", playbackStats.getMeanSeekTimeMs());
            }
            analyticsSink.setPerfInfo(json);
        }
    }

    // maps play-when-ready, player state and preload flag to a single state code (-1, 1, 2 or 3)
    public static int mapPlaybackState(boolean playWhenReady, int playbackState, boolean preloading) {
        // The checks run in order, so playWhenReady false outranks everything, and an ended player
        // gives 3 even when preloading is true. Otherwise preloading gives 1 and any other state
        // gives 2.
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
