package dev.flutter.packages.interactive_media_ads

import android.util.Log

/** Error replies and connection errors in the list shape that the Dart side reads. */
object InteractiveMediaAdsLibraryPigeonUtils {
  fun createConnectionError(channelName: String): FlutterError {
    return FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
  }

  /**
   * The reply always has three entries: code, message and details. A FlutterError keeps its own;
   * any other throwable gives its simple class name, its toString, and its cause with the stack
   * trace.
   */
  fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
      listOf(exception.code, exception.message, exception.details)
    } else {
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
    }
  }
}

/**
 * Error class for passing custom error details to Flutter via a thrown PlatformException.
 * @property code The error code.
 * @property message The error message.
 * @property details The error details. Must be a datatype supported by the api codec.
 */
class FlutterError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
