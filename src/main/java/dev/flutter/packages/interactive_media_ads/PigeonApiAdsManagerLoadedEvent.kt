/*
 * Announces an IMA AdsManagerLoadedEvent to Dart, pairing its identifier with the AdsManager that
 * the event carries. Only the Kotlin-to-Dart direction exists here, so there is no setUp or
 * message handler, and getAdsManager is the only hook subclasses provide.
 */
package dev.flutter.packages.interactive_media_ads

import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import io.flutter.plugin.common.BasicMessageChannel

abstract class PigeonApiAdsManagerLoadedEvent(open val pigeonRegistrar: InteractiveMediaAdsLibraryPigeonProxyApiRegistrar) {
  /**
   * Called once for each newly registered event; its result becomes the second element of the
   * message, so the manager travels with the event.
   */
  abstract fun getAdsManager(adsManagerLoadedEvent: AdsManagerLoadedEvent): AdsManager


  fun sendNewInstance(pigeon_instanceArg: AdsManagerLoadedEvent, callback: (Result<Unit>) -> Unit) {
    if (pigeonRegistrar.ignoreCallsToDart) {
      callback(Result.failure(
        FlutterError("ignore-calls-error", "Calls to Dart are being ignored.", "")))
      return
    }
    // A known event returns before getAdsManager is consulted.
    if (pigeonRegistrar.instanceManager.containsInstance(pigeon_instanceArg)) {
      callback(Result.success(Unit))
      return
    }
    val pigeon_identifierArg = pigeonRegistrar.instanceManager.addHostCreatedInstance(pigeon_instanceArg)
    val managerArg = getAdsManager(pigeon_instanceArg)
    val binaryMessenger = pigeonRegistrar.binaryMessenger
    val codec = pigeonRegistrar.codec
    val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsManagerLoadedEvent.pigeon_newInstance"
    // The message has the shape [eventIdentifier, manager].
    BasicMessageChannel<Any?>(binaryMessenger, channelName, codec) .send(listOf(pigeon_identifierArg, managerArg)) {
      // A reply list with more than one element carries an error.
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // Non-list replies become connection errors, just as in the other announcers.
        callback(Result.failure(InteractiveMediaAdsLibraryPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
