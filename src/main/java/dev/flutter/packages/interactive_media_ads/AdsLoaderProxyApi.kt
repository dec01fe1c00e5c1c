/*
 * Each method forwards one Dart call unchanged to the given IMA loader and returns nothing to
 * Dart.
 */
package dev.flutter.packages.interactive_media_ads

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsRequest

/** The ads loader's operations that Dart calls, done by the IMA SDK's loader. */
class AdsLoaderProxyApi(pigeonRegistrar: InteractiveMediaAdsLibraryPigeonProxyApiRegistrar) :
  PigeonApiAdsLoader(pigeonRegistrar) {
  override fun addAdErrorListener(adsLoader: AdsLoader, listener: AdErrorEvent.AdErrorListener) {
    adsLoader.addAdErrorListener(listener)
  }

  override fun addAdsLoadedListener(adsLoader: AdsLoader, listener: AdsLoader.AdsLoadedListener) {
    adsLoader.addAdsLoadedListener(listener)
  }

  /**
   * Ads come back later through the loader's listeners, not as a return value.
   */
  override fun requestAds(adsLoader: AdsLoader, request: AdsRequest) {
    adsLoader.requestAds(request)
  }
}
