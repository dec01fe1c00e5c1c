package com.ralronia.aegis.player.internal.util;

/**
 * Has a single method, so it can be implemented with a lambda.
 */
public interface AutoResumeCallback {
    /**
     * @param from position from which playback is resumed
     */
    void onAutoResume(long from);
}
