/*
 * Holds a video's track array as given, with EMPTY as a shared zero-track instance.
 */
package com.ralronia.aegis.core.download2;

import com.ralronia.aegis.media.Track;

public final class TrackSet {

    public final Track[] tracks;

    public TrackSet(Track[] t) {
        tracks = t;
    }

    public static final TrackSet EMPTY = new TrackSet(new Track[0]);

}
