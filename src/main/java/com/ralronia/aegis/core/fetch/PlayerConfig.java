/*
 * Splits a meta's playerConfig object into typed parts. fromJson wraps "options" in PlayerSettings
 * and "captionSettings.captionConfig" in CaptionConfig. Both fromJson and the no-argument
 * constructor fill settings even when options are missing, using an empty object. Caption settings
 * stay null when the meta has none.
 */
package com.ralronia.aegis.core.fetch;

import org.json.JSONObject;

/**
 * The player config of a video's meta ("playerConfig"): its "options" and its "captionSettings".
 */
public class PlayerConfig {

    public final PlayerSettings settings;
    public final CaptionSettings captionSettings;

    public PlayerConfig() {
        this(new PlayerSettings(new JSONObject()), null);
    }

    public PlayerConfig(PlayerSettings settings, CaptionSettings captionSettings) {
        this.settings = settings;
        this.captionSettings = captionSettings;
    }

    public static PlayerConfig fromJson(JSONObject json) {
        if (json == null) {
            return new PlayerConfig();
        }
        JSONObject options = json.optJSONObject("options");
        JSONObject captions = json.optJSONObject("captionSettings");
        // CaptionSettings can exist with a null captionConfig when captionSettings holds no
        // captionConfig object, so a reader has to check both levels.
        JSONObject captionConfig = captions == null ? null : captions.optJSONObject("captionConfig");
        return new PlayerConfig(new PlayerSettings(options == null ? new JSONObject() : options),
                captions == null ? null : new CaptionSettings(captionConfig == null ? null : new CaptionConfig(captionConfig)));
    }

    public PlayerSettings getSettings() {
        return settings;
    }

    public CaptionSettings getCaptionSettings() {
        return captionSettings;
    }

    public static class CaptionSettings {
        public final CaptionConfig captionConfig;

        public CaptionSettings(CaptionConfig captionConfig) {
            this.captionConfig = captionConfig;
        }

        public CaptionConfig getCaptionConfig() {
            return captionConfig;
        }
    }
}
