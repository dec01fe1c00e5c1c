package com.ralronia.aegis.core.playback;

import java.io.Serializable;

/**
 * A playback failure: the SDK's error code, its text and the load error behind it. It travels as a
 * Serializable intent extra through LocalBroadcastManager, which passes the intent in-process.
 */
public class PlaybackError implements Serializable {

    public final int code;
    public final String description;
    /**
     * Java serialisation would also need LoadError to be Serializable. In-process delivery does
     * not serialise it.
     */
    public final LoadError httpErrorInfo;

    /**
     * Nothing is checked; fields hold what was given.
     */
    public PlaybackError(int code, String description, LoadError httpErrorInfo) {
        this.code = code;
        this.description = description;
        this.httpErrorInfo = httpErrorInfo;
    }
}
