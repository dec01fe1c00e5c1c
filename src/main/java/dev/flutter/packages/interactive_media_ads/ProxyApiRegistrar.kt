/*
 * Each getter builds a new API object bound to this registrar on every call, so setUp, the codec
 * and the plugin each work with a separate instance that shares this registrar's state.
 */
package dev.flutter.packages.interactive_media_ads

import io.flutter.plugin.common.BinaryMessenger

/** The registrar that hands out this plugin's implementation of each API. */
class ProxyApiRegistrar(binaryMessenger: BinaryMessenger) :
  InteractiveMediaAdsLibraryPigeonProxyApiRegistrar(binaryMessenger) {
  override fun getPigeonApiAdsLoader(): PigeonApiAdsLoader = AdsLoaderProxyApi(this)

  override fun getPigeonApiAdsManager(): PigeonApiAdsManager = AdsManagerProxyApi(this)

  override fun getPigeonApiAdsManagerLoadedEvent(): PigeonApiAdsManagerLoadedEvent =
    AdsManagerLoadedEventProxyApi(this)
}
