// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// the ads manager, with the members that the IMA Pigeon APIs call.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

public interface AdsManager {
    /** Times of the ad breaks in seconds (0 is before the content). */
    List<Float> getAdCuePoints();

    void start();

    void pause();

    void resume();

    void skip();

    void discardAdBreak();
}
