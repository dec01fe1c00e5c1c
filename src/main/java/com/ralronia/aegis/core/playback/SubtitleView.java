package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.ui.CaptionStyleCompat;

/**
 * Shows the player's cues: a media3 subtitle view that takes the cues as the player's text output,
 * with a caption style that can be set and cleared.
 */
public class SubtitleView extends FrameLayout implements TextOutput {

    /**
     * The media3 view that draws the cues; it fills this layout.
     */
    public final androidx.media3.ui.SubtitleView cueView;
    /**
     * True after setStyle and false after clearStyle; hasCustomStyle reports it.
     */
    public boolean customStyle = false;

    public SubtitleView(Context context) {
        super(context);
        cueView = new androidx.media3.ui.SubtitleView(context);
        addView(cueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        cueView.setCues(cueGroup.cues);
    }

    public boolean hasCustomStyle() {
        return customStyle;
    }

    public void clearStyle() {
        // Goes back to the style from the device caption settings.
        cueView.setUserDefaultStyle();
        customStyle = false;
    }

    public void setStyle(CaptionStyleCompat style) {
        cueView.setStyle(style);
        customStyle = true;
    }

    /**
     * @param size the text size, in the given unit
     * @param unit a {@link android.util.TypedValue} complex unit
     */
    public void setTextSize(float size, int unit) {
        // media3 takes the unit first and the size second, the reverse of this method's
        // parameters.
        cueView.setFixedTextSize(unit, size);
    }
}
