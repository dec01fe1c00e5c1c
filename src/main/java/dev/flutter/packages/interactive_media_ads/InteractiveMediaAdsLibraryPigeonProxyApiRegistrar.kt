/*
 * The registrar owns what all the APIs share: the messenger, one instance manager and one codec
 * over that manager. setUp registers the loader and manager APIs on the messenger, and tearDown
 * calls the same setUp with null for both. The loaded-event API gets no handlers here and is used
 * to announce events. The codec lets host objects travel as identifiers: writing an object
 * announces it first, then writes type 128 and its identifier, and reading type 128 looks the
 * identifier up again.
 */
package dev.flutter.packages.interactive_media_ads

import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Provides implementations for each ProxyApi implementation and provides access to resources needed
 * by any implementation.
 */
abstract class InteractiveMediaAdsLibraryPigeonProxyApiRegistrar(val binaryMessenger: BinaryMessenger) {
  /** Whether APIs should ignore calling to Dart. */
  var ignoreCallsToDart = false
  val instanceManager = InteractiveMediaAdsLibraryPigeonInstanceManager()
  /**
   * Built on first use and then kept, so every message uses the same codec, bound to this
   * registrar's instanceManager.
   */
  val codec: MessageCodec<Any?> by lazy { InteractiveMediaAdsLibraryPigeonProxyApiBaseCodec(this) }

  abstract fun getPigeonApiAdsLoader(): PigeonApiAdsLoader

  abstract fun getPigeonApiAdsManager(): PigeonApiAdsManager

  abstract fun getPigeonApiAdsManagerLoadedEvent(): PigeonApiAdsManagerLoadedEvent

  fun setUp() {
    PigeonApiAdsLoader.setUp(binaryMessenger, getPigeonApiAdsLoader())
    PigeonApiAdsManager.setUp(binaryMessenger, getPigeonApiAdsManager())
  }

  fun tearDown() {
    PigeonApiAdsLoader.setUp(binaryMessenger, null)
    PigeonApiAdsManager.setUp(binaryMessenger, null)
  }
}

/**
 * Writes a host object as the type 128 and its identifier, announcing it to Dart first when Dart
 * does not know it yet, and reads an identifier back as its object.
 */
private class InteractiveMediaAdsLibraryPigeonProxyApiBaseCodec(
  val registrar: InteractiveMediaAdsLibraryPigeonProxyApiRegistrar
) : InteractiveMediaAdsLibraryPigeonCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      128.toByte() -> {
        // Dart's int comes back as Integer when it fits in 32 bits and as Long otherwise, hence
        // the cast to Number; an unknown identifier gives null.
        val identifier = (readValue(buffer) as Number).toLong()
        registrar.instanceManager.getInstance<Any?>(identifier)
      }
      else -> super.readValueOfType(type, buffer)
    }
  }

  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    if (value is Boolean || value is ByteArray || value is Double || value is DoubleArray ||
      value is Int || value is IntArray || value is List<*> || value is Long || value is LongArray ||
      value is Map<*, *> || value is String || value == null) {
      super.writeValue(stream, value)
      return
    }

    if (value is AdsLoader) {
      registrar.getPigeonApiAdsLoader().sendNewInstance(value) {}
    } else if (value is AdsManager) {
      registrar.getPigeonApiAdsManager().sendNewInstance(value) {}
    } else if (value is AdsManagerLoadedEvent) {
      registrar.getPigeonApiAdsManagerLoadedEvent().sendNewInstance(value) {}
    }

    when {
      // A value that still has no identifier, such as an object of any other type, ends in
      // IllegalArgumentException.
      registrar.instanceManager.containsInstance(value) -> {
        stream.write(128)
        writeValue(stream, registrar.instanceManager.getIdentifierForStrongReference(value))
      }
      else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass.name}'")
    }
  }
}
