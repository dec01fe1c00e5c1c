// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// makes the loader and the requests of the stand-in ad service.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public final class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        return new AdDisplayContainer() { };
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings() { };
    }

    /**
     * Ignores the context, settings and container and fetches nothing, whereas the IMA SDK's
     * loader uses them to request and show ads.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        return new StandInAdsLoader();
    }

    public AdsRequest createAdsRequest() {
        return new Request();
    }

    private static final class Request implements AdsRequest {
        private String adTagUrl;
        private Object userRequestContext;

        @Override
        public String getAdTagUrl() {
            return adTagUrl;
        }

        @Override
        public void setAdTagUrl(String adTagUrl) {
            this.adTagUrl = adTagUrl;
        }

        @Override
        public Object getUserRequestContext() {
            return userRequestContext;
        }

        @Override
        public void setUserRequestContext(Object context) {
            userRequestContext = context;
        }
    }
}
