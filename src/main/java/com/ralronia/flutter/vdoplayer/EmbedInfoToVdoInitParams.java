package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.Map;

/**
 * Makes the player's VdoInitParams from the embed info that Dart sends with "load":
 * {otp, playbackInfo} or {token, videoId}, and optionally customPlayerId and autoplay.
 */
class EmbedInfoToVdoInitParams {
    private final Map embedInfo;

    EmbedInfoToVdoInitParams(Map embedInfo) {
        this.embedInfo = embedInfo;
    }

    VdoInitParams convert() {
        String token = (String) embedInfo.get("token");
        // A token takes precedence; without one, otp and playbackInfo are read without a null
        // check.
        VdoInitParams params = token != null
                ? VdoInitParams.fromToken(token, (String) embedInfo.get("videoId"))
                : VdoInitParams.withDefaults((String) embedInfo.get("otp"), (String) embedInfo.get("playbackInfo"));
        VdoInitParams.Builder builder = params.toBuilder();
        // The values are cast without checks, so a wrong type from Dart throws ClassCastException.
        if (embedInfo.get("customPlayerId") != null) {
            builder.setExternalTag((String) embedInfo.get("customPlayerId"));
        }
        if (embedInfo.get("autoplay") != null) {
            builder.setUseCache((Boolean) embedInfo.get("autoplay"));
        }
        return builder.build();
    }
}
