package dev.flutter.packages.interactive_media_ads

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** Sets the IMA APIs up on the engine's messenger while the plugin is attached. */
class InteractiveMediaAdsPlugin : FlutterPlugin {
  private lateinit var registrar: ProxyApiRegistrar

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    registrar = ProxyApiRegistrar(flutterPluginBinding.binaryMessenger)
    registrar.setUp()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    registrar.tearDown()
  }
}
