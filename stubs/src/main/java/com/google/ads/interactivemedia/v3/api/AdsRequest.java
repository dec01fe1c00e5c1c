// Stand-in for the IMA ads SDK (com.google.ads.interactivemedia.v3.api), which no registry serves:
// a request for ads; ImaSdkFactory.createAdsRequest makes one.
package com.google.ads.interactivemedia.v3.api;

public interface AdsRequest {
    String getAdTagUrl();

    void setAdTagUrl(String adTagUrl);

    Object getUserRequestContext();

    void setUserRequestContext(Object context);
}
