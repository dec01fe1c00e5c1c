package dev.flutter.packages.interactive_media_ads

import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent

/** The loaded event as Dart gets it: the manager it carries. */
class AdsManagerLoadedEventProxyApi(pigeonRegistrar: InteractiveMediaAdsLibraryPigeonProxyApiRegistrar) :
  PigeonApiAdsManagerLoadedEvent(pigeonRegistrar) {
  /**
   * The manager is written through the registrar's codec, which announces it to Dart if Dart does
   * not hold it yet.
   */
  override fun getAdsManager(adsManagerLoadedEvent: AdsManagerLoadedEvent): AdsManager {
    return adsManagerLoadedEvent.adsManager
  }
}
