package dev.flutter.packages.interactive_media_ads

import io.flutter.plugin.common.StandardMessageCodec

/** The codec of the library's own data types; the APIs used here pass none beyond the standard ones. */
open class InteractiveMediaAdsLibraryPigeonCodec : StandardMessageCodec()
