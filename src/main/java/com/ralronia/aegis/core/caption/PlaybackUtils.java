/*
 * Converts between the Base64 JSON playback token and the objects the player uses. buildMediaInfo
 * reads the video id from the token in initParams.extraToken and takes the title, description and
 * duration from the fetched metadata. encodePlaybackInfo goes the other way and wraps the otp and
 * extraToken into URL-safe Base64 JSON.
 */
package com.ralronia.aegis.core.caption;

import android.util.Base64;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlaybackUtils {

    public static MediaInfo buildMediaInfo(String metadataStr, VdoInitParams initParams) throws UnsupportedEncodingException, JSONException {
        String videoId = extractVideoId(initParams.extraToken);
        MediaMetadata2 metadata = new MediaMetadata2(metadataStr);
        return new MediaInfo(1, videoId, metadata.getTitle(), metadata.getDescription(), metadata.getDurationMs());
    }

    public static String encodePlaybackInfo(VdoInitParams initParams) throws UnsupportedEncodingException, JSONException {
        String otp = initParams.otp;
        JSONObject ob = new JSONObject();
        // A JWT-shaped otp is stored under "jwt" and any other otp under "otp". A null otp throws
        // IllegalArgumentException.
        if (otp != null && VdoUtils.isJwt(otp)) {
            ob.put("jwt", initParams.otp);
        } else if (otp != null) {
            ob.put("otp", initParams.otp);
        } else {
            throw new IllegalArgumentException();
        }
        ob.put("playbackInfo", initParams.extraToken);
        // NO_WRAP keeps the output on one line, and URL_SAFE swaps in '-' and '_' so the string
        // can be placed in a URL.
        return Base64.encodeToString(ob.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String extractVideoId(String playbackData) throws UnsupportedEncodingException, JSONException {
        if (playbackData == null || playbackData.isEmpty()) {
            throw new IllegalArgumentException();
        }
        byte[] obBytes = Base64.decode(playbackData, Base64.DEFAULT);
        String obString = new String(obBytes, "UTF-8");
        JSONObject ob = new JSONObject(obString);
        // getString throws JSONException when the decoded JSON has no videoId.
        return ob.getString("videoId");
    }

    public static String replaceAuthToken(String path, String authToken) {
        if (path == null || authToken == null || !path.endsWith(":authToken")) {
            throw new IllegalArgumentException();
        }
        // replace swaps every occurrence, not only the required suffix. For example,
        // "/v/:authToken" with "t1" gives "/v/t1".
        return path.replace(":authToken", authToken);
    }

}
