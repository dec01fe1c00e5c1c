// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// the loader that ImaSdkFactory makes: a request with an ad tag URL loads a manager, one without fails.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class StandInAdsLoader implements AdsLoader {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    @Override
    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    @Override
    public void requestAds(AdsRequest request) {
        String adTagUrl = request.getAdTagUrl();
        if (adTagUrl == null || adTagUrl.trim().isEmpty()) {
            AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.INVALID_ARGUMENTS,
                    "The ads request has no ad tag URL");
            AdErrorEvent event = () -> error;
            mainHandler.post(() -> {
                for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                    listener.onAdError(event);
                }
            });
            return;
        }
        // Any non-blank ad tag URL yields a manager without being fetched, unlike the IMA SDK,
        // which loads the tag and can fail on its response.
        AdsManager manager = new StandInAdsManager();
        Object userRequestContext = request.getUserRequestContext();
        AdsManagerLoadedEvent event = new AdsManagerLoadedEvent() {
            @Override
            public AdsManager getAdsManager() {
                return manager;
            }

            @Override
            public Object getUserRequestContext() {
                return userRequestContext;
            }
        };
        mainHandler.post(() -> {
            for (AdsLoadedListener listener : loadedListeners) {
                listener.onAdsManagerLoaded(event);
            }
        });
    }
}
