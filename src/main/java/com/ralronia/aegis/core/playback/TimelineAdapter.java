package com.ralronia.aegis.core.playback;

import androidx.media3.common.Timeline;

import com.ralronia.aegis.player.VdoTimeLine;

/**
 * A media3 {@link Timeline} as a {@link VdoTimeLine}.
 */
public final class TimelineAdapter extends VdoTimeLine {

    /**
     * The wrapped media3 timeline, held as passed in.
     */
    public final Timeline timeline;

    public TimelineAdapter(Timeline timeline) {
        this.timeline = timeline;
    }
}
