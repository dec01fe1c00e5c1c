package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.HashMap;
import java.util.Map;

/**
 * The embed info that Dart is sent with the player's events, under the keys that
 * EmbedInfoToVdoInitParams reads.
 */
class VdoInitParamsToMap {
    /**
     * Every key is put even when its field is null, so Dart always gets all five keys, some
     * possibly with null values.
     */
    static Map<String, Object> convert(VdoInitParams params) {
        Map<String, Object> map = new HashMap<>();
        map.put("otp", params.otp);
        // VdoInitParams keeps the playbackInfo as given (encoded) in extraToken.
        map.put("playbackInfo", params.extraToken);
        map.put("videoId", params.videoId);
        map.put("customPlayerId", params.externalTag);
        map.put("autoplay", params.useCache);
        return map;
    }
}
