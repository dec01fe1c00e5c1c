package com.ralronia.aegis.player;

/**
 * The timeline of the media a {@link VdoPlayer} holds, as handed to
 * {@link VdoPlayer.PlaybackEventListener#onTimelineChanged}.
 */
public class VdoTimeLine {

    /** The timeline of a player without media. */
    public static final VdoTimeLine EMPTY = new VdoTimeLine();
}
