/*
 * Exposes the IMA AdsManager to Dart. Dart calls into five playback controls, and Kotlin announces
 * each new manager together with a serialized description of it. setUp binds one channel per
 * control. Each handler takes the manager from index 0 of the argument list, delegates to the
 * abstract method, and replies with a null success list or a wrapped error. sendNewInstance
 * registers the manager with the shared instance manager, calls serializeManager, and sends the
 * identifier and that list together. serializeManager has no channel of its own and is reached
 * only through sendNewInstance.
 */
package dev.flutter.packages.interactive_media_ads

import com.google.ads.interactivemedia.v3.api.AdsManager
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

abstract class PigeonApiAdsManager(open val pigeonRegistrar: InteractiveMediaAdsLibraryPigeonProxyApiRegistrar) {
  /**
   * Produces the extra payload sent with the identifier in pigeon_newInstance; it runs only for
   * managers that are not yet registered.
   */
  abstract fun serializeManager(adsManager: AdsManager): List<Any?>

  abstract fun discardAdBreak(adsManager: AdsManager)

  abstract fun pause(adsManager: AdsManager)

  abstract fun resume(adsManager: AdsManager)

  abstract fun skip(adsManager: AdsManager)

  abstract fun start(adsManager: AdsManager)


  /**
   * The same three outcomes as the other announcers, except that a newly registered manager is
   * also serialized before sending.
   */
  fun sendNewInstance(pigeon_instanceArg: AdsManager, callback: (Result<Unit>) -> Unit) {
    if (pigeonRegistrar.ignoreCallsToDart) {
      callback(Result.failure(
        FlutterError("ignore-calls-error", "Calls to Dart are being ignored.", "")))
      return
    }
    // Returns before serializeManager, so an already-known manager is neither serialized nor sent
    // again.
    if (pigeonRegistrar.instanceManager.containsInstance(pigeon_instanceArg)) {
      callback(Result.success(Unit))
      return
    }
    val pigeon_identifierArg = pigeonRegistrar.instanceManager.addHostCreatedInstance(pigeon_instanceArg)
    // Serialization runs after registration, so if serializeManager throws, the manager stays
    // registered, nothing reaches Dart and the callback is never invoked.
    val managerArg = serializeManager(pigeon_instanceArg)
    val binaryMessenger = pigeonRegistrar.binaryMessenger
    val codec = pigeonRegistrar.codec
    val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsManager.pigeon_newInstance"
    // The message is a two-element list with the identifier first, e.g. [3, managerList] for
    // identifier 3.
    BasicMessageChannel<Any?>(binaryMessenger, channelName, codec) .send(listOf(pigeon_identifierArg, managerArg)) {
      // A reply list with more than one element carries an error.
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // Non-list replies, including null, become connection errors naming this channel.
        callback(Result.failure(InteractiveMediaAdsLibraryPigeonUtils.createConnectionError(channelName)))
      }
    }
  }

  companion object {
      @Suppress("LocalVariableName")
      /** Sets up an instance of `PigeonApiAdsManager` to handle messages from the `binaryMessenger`. */
      fun setUp(
        binaryMessenger: BinaryMessenger,
        api: PigeonApiAdsManager?
      ) {
        // The fallback codec only serves channels whose handlers are cleared when api is null.
        val codec = api?.pigeonRegistrar?.codec ?: InteractiveMediaAdsLibraryPigeonCodec()
        run {
          val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsManager.discardAdBreak"
          val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
          if (api != null) {
            // Each control handler reads only args[0]; any further elements in the message are
            // ignored.
            channel.setMessageHandler { message, reply ->
              val args = message as List<Any?>
              val wrapped: List<Any?> = try {
                val managerArg = args[0] as AdsManager
                api.discardAdBreak(managerArg)
                // Success reply is a single null; failures from the cast or from discardAdBreak
                // are wrapped instead.
                listOf(null)
              } catch (exception: Throwable) {
                InteractiveMediaAdsLibraryPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          } else {
            // Clearing the handler means Dart calls on this channel get no Kotlin handler until
            // setUp runs again with an api.
            channel.setMessageHandler(null)
          }
        }
        run {
          val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsManager.pause"
          val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
          if (api != null) {
            channel.setMessageHandler { message, reply ->
              val args = message as List<Any?>
              val wrapped: List<Any?> = try {
                val managerArg = args[0] as AdsManager
                // Same pattern as discardAdBreak: cast index 0, delegate, reply with a null list
                // or a wrapped error.
                api.pause(managerArg)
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
          val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsManager.start"
          val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
          if (api != null) {
            channel.setMessageHandler { message, reply ->
              val args = message as List<Any?>
              val wrapped: List<Any?> = try {
                val managerArg = args[0] as AdsManager
                // start is registered before resume, but each channel is independent, so the order
                // of registration does not matter.
                api.start(managerArg)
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
          val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsManager.resume"
          val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
          if (api != null) {
            channel.setMessageHandler { message, reply ->
              val args = message as List<Any?>
              val wrapped: List<Any?> = try {
                val managerArg = args[0] as AdsManager
                api.resume(managerArg)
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
          val channelName = "dev.flutter.pigeon.interactive_media_ads.AdsManager.skip"
          val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
          if (api != null) {
            channel.setMessageHandler { message, reply ->
              val args = message as List<Any?>
              val wrapped: List<Any?> = try {
                val managerArg = args[0] as AdsManager
                // skip delegates directly; the decision to skip is left to the subclass.
                api.skip(managerArg)
                listOf(null)
              } catch (exception: Throwable) {
                InteractiveMediaAdsLibraryPigeonUtils.wrapError(exception)
              }
              reply.reply(wrapped)
            }
          } else {
            // The last of the five control channels is cleared the same way when api is null.
            channel.setMessageHandler(null)
          }
        }
      }
  }
}
