// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// the ads loader, with the members that the IMA Pigeon APIs call.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdsLoadedListener(AdsLoadedListener listener);

    /** Answers on the main looper, through the listeners added before the answer. */
    void requestAds(AdsRequest request);

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
