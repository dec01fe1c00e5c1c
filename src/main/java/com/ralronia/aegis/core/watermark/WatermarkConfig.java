/*
 * Holds the settings for one watermark as final values. Opacity from 0 to 1 becomes alpha by
 * truncation, so 0.5 gives 127, and anything outside that range, or NaN, gives fully opaque 255.
 * Positions stay as raw percent strings for WatermarkView to parse.
 */
package com.ralronia.aegis.core.watermark;

public class WatermarkConfig {

    public final String text;
    public final int color;
    public final int alpha;
    public final int textSizeDp;

    public final int showDurationMs;
    public final int hideDurationMs;

    public final String xPercent;
    public final String yPercent;


    public WatermarkConfig(String text, int color, double opacity, int textSizeDp,
                           int showDurationMs, int hideDurationMs, String xPercent, String yPercent) {
        this.text = text;
        this.color = color;
        if (opacity >= 0.0 && opacity <= 1.0) {
            this.alpha = (int)(opacity * 255);
        } else {
            this.alpha = 255;
        }
        this.textSizeDp = textSizeDp;
        this.showDurationMs = showDurationMs;
        this.hideDurationMs = hideDurationMs;

        this.xPercent = xPercent;
        this.yPercent = yPercent;
    }

}
