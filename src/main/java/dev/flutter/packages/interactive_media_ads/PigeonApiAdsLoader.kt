/*
 * Bridges the IMA AdsLoader between Kotlin and Dart over Pigeon message channels. Subclasses
 * supply the three abstract operations. setUp registers one BasicMessageChannel handler per
 * operation; each handler unpacks the positional argument list, calls the matching method on the
 * api, and replies with either a one-element success list or a wrapped error. In the other
 * direction, sendNewInstance registers a host-created loader with the registrar's instance manager
 * and announces its identifier to Dart. Both directions use the registrar's codec, and
 * sendNewInstance also uses the registrar's messenger.
 */
package dev.flutter.packages.interactive_media_ads

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsRequest
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

/**
 * The registrar supplies the instance manager, codec, messenger and the ignoreCallsToDart switch
 * that sendNewInstance reads; setUp reads only its codec.
 */
abstract class PigeonApiAdsLoader(open val pigeonRegistrar: InteractiveMediaAdsLibraryPigeonProxyApiRegistrar) {
  abstract fun addAdErrorListener(
    adsLoader: AdsLoader,
    listener: AdErrorEvent.AdErrorListener
  )

  abstract fun addAdsLoadedListener(
    adsLoader: AdsLoader,
    listener: AdsLoader.AdsLoadedListener
  )

  abstract fun requestAds(adsLoader: AdsLoader, request: AdsRequest)


  /**
   * The callback gets exactly one Result for each path: a failure when calls to Dart are switched
   * off, an immediate success when the loader is already known, or the outcome of the
   * pigeon_newInstance message.
   */
  fun sendNewInstance(pigeon_instanceArg: AdsLoader, callback: (Result<Unit>) -> Unit) {
    if (pigeonRegistrar.ignoreCallsToDart) {
      callback(Result.failure(
        FlutterError("ignore-calls-error", "Calls to Dart are being ignored.", "")))
      return
    }
    // A loader that is already registered is not announced again, so a repeated call succeeds at
    // once without messaging Dart.
    if (pigeonRegistrar.instanceManager.containsInstance(pigeon_instanceArg)) {
      callback(Result.success(Unit))
      return
    }
    // Registration happens before the send, so the identifier stays in the instance manager even
    // if the message later fails.
    val pigeon_identifierArg = pigeonRegistrar.instanceManager.addHostCreatedInstance(pigeon_instanceArg)
    val binaryMessenger = pigeonRegistrar.binaryMessenger
    val codec = pigeonRegistrar.codec
    val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsLoader.pigeon_newInstance"
    BasicMessageChannel<Any?>(binaryMessenger, channelName, codec) .send(listOf(pigeon_identifierArg)) {
      // A reply list with more than one element carries an error.
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // Any reply that is not a list, such as null when no Dart handler answers, is reported as
        // a connection error for this channel.
        callback(Result.failure(InteractiveMediaAdsLibraryPigeonUtils.createConnectionError(channelName)))
      }
    }
  }

  companion object {
      @Suppress("LocalVariableName")
      /** Sets up an instance of `PigeonApiAdsLoader` to handle messages from the `binaryMessenger`. */
      fun setUp(
        binaryMessenger: BinaryMessenger,
        api: PigeonApiAdsLoader?
      ) {
        // With a null api the codec is only needed to build channels whose handlers get cleared,
        // so a fresh default codec is enough.
        val codec = api?.pigeonRegistrar?.codec ?: InteractiveMediaAdsLibraryPigeonCodec()
        run {
          val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsLoader.addAdErrorListener"
          val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
          if (api != null) {
            // Arguments are positional: index 0 is the loader and index 1 the listener, in the
            // same order as addAdErrorListener's parameters.
            channel.setMessageHandler { message, reply ->
              val args = message as List<Any?>
              val wrapped: List<Any?> = try {
                val adsLoaderArg = args[0] as AdsLoader
                val listenerArg = args[1] as AdErrorEvent.AdErrorListener
                api.addAdErrorListener(adsLoaderArg, listenerArg)
                // A one-element list holding null is the success reply; a Throwable from the
                // argument casts or the api call becomes an error reply instead of escaping the
                // handler.
                listOf(null)
              } catch (exception: Throwable) {
                InteractiveMediaAdsLibraryPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          } else {
            // Passing null removes any earlier handler, so calling setUp with a null api
            // unregisters this channel.
            channel.setMessageHandler(null)
          }
        }
        run {
          val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsLoader.addAdsLoadedListener"
          val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
          if (api != null) {
            channel.setMessageHandler { message, reply ->
              val args = message as List<Any?>
              val wrapped: List<Any?> = try {
                val adsLoaderArg = args[0] as AdsLoader
                // Index 1 must be an AdsLoadedListener here; a different type fails the cast and
                // is sent back as an error reply.
                val listenerArg = args[1] as AdsLoader.AdsLoadedListener
                api.addAdsLoadedListener(adsLoaderArg, listenerArg)
                listOf(null)
              } catch (exception: Throwable) {
                InteractiveMediaAdsLibraryPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          } else {
            channel.setMessageHandler(null)
          }
        }
        run {
          val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsLoader.requestAds"
          val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
          if (api != null) {
            channel.setMessageHandler { message, reply ->
              val args = message as List<Any?>
              val wrapped: List<Any?> = try {
                val adsLoaderArg = args[0] as AdsLoader
                // For requestAds the second argument is the AdsRequest rather than a listener.
                val requestArg = args[1] as AdsRequest
                api.requestAds(adsLoaderArg, requestArg)
                listOf(null)
              } catch (exception: Throwable) {
                InteractiveMediaAdsLibraryPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          } else {
            channel.setMessageHandler(null)
          }
        }
      }
  }
}
