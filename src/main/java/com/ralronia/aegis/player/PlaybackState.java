package com.ralronia.aegis.player;

import com.ralronia.aegis.media.Track;

/**
 * What a player held when it was snapshot (init params, position, caption choice, tracks, speed,
 * playWhenReady), so that a later load can resume it.
 */
public final class PlaybackState {

    /**
     * Every field is set once in the constructor.
     */
    public final VdoInitParams initParams;
    public final long position;
    public final String title;
    public final Track[] tracks;
    public final float speed;
    public final boolean secure;

    public PlaybackState(VdoInitParams initParams, long position, String title, Track[] tracks,
                         float speed, boolean secure) {
        this.initParams = initParams;
        this.position = position;
        this.title = title;
        // The array is kept by reference, so later changes the caller makes to it show here.
        this.tracks = tracks;
        this.speed = speed;
        this.secure = secure;
    }
}
