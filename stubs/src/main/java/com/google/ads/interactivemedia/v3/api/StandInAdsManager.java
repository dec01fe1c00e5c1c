// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// a loaded request's manager: one ad break before the content, whose ad it starts but never plays.
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

final class StandInAdsManager implements AdsManager {
    private final List<Float> cuePoints = new ArrayList<>(List.of(0f));
    private boolean started;

    @Override
    public List<Float> getAdCuePoints() {
        return new ArrayList<>(cuePoints);
    }

    @Override
    public void start() {
        // Only marks the break started, and plays nothing, unlike the real manager.
        started = !cuePoints.isEmpty();
    }

    /** No ad media plays, so there is nothing to pause. */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /** The break has one ad, so skipping the started ad ends the break. */
    @Override
    public void skip() {
        if (started) {
            discardAdBreak();
        }
    }

    /** Ends the current break, or drops the next one when none is started. */
    @Override
    public void discardAdBreak() {
        if (!cuePoints.isEmpty()) {
            cuePoints.remove(0);
        }
        started = false;
    }
}
