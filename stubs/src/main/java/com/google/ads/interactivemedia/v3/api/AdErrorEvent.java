// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// the answer to a request that failed.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
