/*
 * Reads typed values from the options object on each call; nothing is cached. A missing or
 * unconvertible boolean key reads as false, and a missing speed array reads as an empty list.
 */
package com.ralronia.aegis.core.fetch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player options of a video's meta ("playerConfig.options"), read as the player uses them.
 */
public class PlayerSettings {

    public final JSONObject options;

    public PlayerSettings(JSONObject options) {
        this.options = options;
    }

    public Boolean getSpeedControlEnabled() {
        return options.optBoolean("showSpeedControl", false);
    }

    public List<Double> getSpeedOptions() {
        List<Double> speeds = new ArrayList<>();
        JSONArray array = options.optJSONArray("playbackSpeedOptions");
        // optDouble gives NaN for an entry that is not a number, so such an entry lands in the
        // list as NaN rather than being skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            speeds.add(array.optDouble(i));
        }
        return speeds;
    }

    public boolean rememberCaptionLanguage() {
        return options.optBoolean("conserveSelectedCaptionLanguage", false);
    }

    public Boolean rememberQuality() {
        return options.optBoolean("conserveQualityAcrossSession", false);
    }

    public Boolean autoResumeEnabled() {
        return options.optBoolean("enableAutoResumeLocal", false);
    }
}
