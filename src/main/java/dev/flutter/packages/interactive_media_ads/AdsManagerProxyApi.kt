package dev.flutter.packages.interactive_media_ads

import com.google.ads.interactivemedia.v3.api.AdsManager

/** The ads manager's operations that Dart calls, done by the IMA SDK's manager. */
class AdsManagerProxyApi(pigeonRegistrar: InteractiveMediaAdsLibraryPigeonProxyApiRegistrar) :
  PigeonApiAdsManager(pigeonRegistrar) {
  /** The manager's ad cue points, in seconds, which Dart's AdsManager is created with. */
  override fun serializeManager(adsManager: AdsManager): List<Any?> {
    // The codec writes list elements through its own writeValue, which passes Double but not
    // Float; a Float would hit the unsupported-value error. For example, 15.0f becomes 15.0.
    return adsManager.adCuePoints.map { it.toDouble() }
  }

  override fun discardAdBreak(adsManager: AdsManager) {
    adsManager.discardAdBreak()
  }

  override fun pause(adsManager: AdsManager) {
    adsManager.pause()
  }

  override fun resume(adsManager: AdsManager) {
    adsManager.resume()
  }

  override fun skip(adsManager: AdsManager) {
    adsManager.skip()
  }

  override fun start(adsManager: AdsManager) {
    adsManager.start()
  }
}
