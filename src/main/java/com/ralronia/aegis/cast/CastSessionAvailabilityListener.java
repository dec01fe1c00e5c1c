/*
 * A callback pair that tells a listener when a cast session becomes available and when it stops
 * being available.
 */
package com.ralronia.aegis.cast;

public interface CastSessionAvailabilityListener {
    void onSessionAvailable();

    void onSessionUnavailable();
}
