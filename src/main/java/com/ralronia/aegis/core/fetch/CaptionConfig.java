package com.ralronia.aegis.core.fetch;

import android.util.TypedValue;

import org.json.JSONObject;

/**
 * Caption style of a video's meta ("playerConfig.captionSettings.captionConfig"): colours as
 * "#RRGGBB" text, a text size (0 keeps the current one) and its TypedValue unit.
 */
public class CaptionConfig {

    public final JSONObject json;

    public CaptionConfig(JSONObject json) {
        this.json = json;
    }

    public String getTextColor() {
        // Null when the key is absent; the text is not checked as a colour.
        return json.optString("textColor", null);
    }

    public String getBackgroundColor() {
        return json.optString("backgroundColor", null);
    }

    public float getTextSize() {
        // A missing or non-numeric value gives 0, which keeps the current size.
        return (float) json.optDouble("textSize", 0);
    }

    public int getTextSizeUnit() {
        // Falls back to COMPLEX_UNIT_SP when the key is absent.
        return json.optInt("textSizeUnit", TypedValue.COMPLEX_UNIT_SP);
    }
}
