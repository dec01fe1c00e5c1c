package dev.flutter.packages.interactive_media_ads

import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin

/** Sets the IMA APIs up on the engine's messenger while the plugin is attached. */
class InteractiveMediaAdsPlugin : FlutterPlugin {
  /**
   * This is set only on attach; reading it before then throws.
   */
  lateinit var registrar: ProxyApiRegistrar

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    registrar = ProxyApiRegistrar(flutterPluginBinding.binaryMessenger)
    // Handlers are set before the loader is announced, so Dart can call it as soon as it learns of
    // it.
    registrar.setUp()

    // No API here lets Dart create the loader, so the host creates one, announces each manager it
    // loads to Dart with its loaded event, and announces the loader.
    val context = flutterPluginBinding.applicationContext
    val sdkFactory = ImaSdkFactory.getInstance()
    val adsLoader = sdkFactory.createAdsLoader(context, sdkFactory.createImaSdkSettings(),
      ImaSdkFactory.createAdDisplayContainer(FrameLayout(context), null))
    // This listener is added before the loader reaches Dart, so no request Dart makes can load
    // before it is in place.
    adsLoader.addAdsLoadedListener { registrar.getPigeonApiAdsManagerLoadedEvent().sendNewInstance(it) {} }
    registrar.getPigeonApiAdsLoader().sendNewInstance(adsLoader) {}
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    registrar.tearDown()
  }
}
