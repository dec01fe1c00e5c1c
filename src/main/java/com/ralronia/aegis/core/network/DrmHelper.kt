package com.ralronia.aegis.core.network

import android.content.Context
import android.content.pm.PackageManager
import android.os.Parcel
import android.util.Base64
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ralronia.aegis.player.VdoInitParams
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DrmHelper {
    // Returns a callback that passes the latest value on after delayMillis, keeping at most one pending job
    fun debounce(scope: CoroutineScope, delayMillis: Long,
                 callback: (Any?) -> Unit): (Any?) -> Unit {
        var job: Job? = null
        var latestValue: Any? = null

        // Later values are not scheduled separately. They replace latestValue, and the running job
        // sends whichever value is newest when its delay ends.
        return { value: Any? ->
            latestValue = value
            // A new job starts only after the previous one finishes, so at most one callback fires
            // per delay window.
            if (job == null || job!!.isCompleted) {
                job = scope.launch {
                    delay(delayMillis)
                    callback(latestValue)
                }
            }
        }
    }

    /** A rate rounded to four decimal places, for analytics. */
    fun formatRate(rate: Float): Double =
        if (rate.isNaN() || rate.isInfinite()) 0.0
        else BigDecimal(rate.toDouble()).setScale(4, RoundingMode.HALF_UP).toDouble()

    companion object {
        @JvmField
        val instance = DrmHelper()

        /** The device's language, sent as Accept-Language when the caller gives none. */
        @JvmStatic
        fun defaultLanguage(context: Context): String =
            context.resources.configuration.locales[0].language

        /** The init params as text, kept in a media item's extras under "vdoInitParams". */
        @JvmStatic
        fun serializeInitParams(params: VdoInitParams): String {
            val parcel = Parcel.obtain()
            try {
                params.writeToParcel(parcel, 0)
                return Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)
            } finally {
                parcel.recycle()
            }
        }

        /** The init params that [serializeInitParams] stored in the item's extras, or null. */
        @JvmStatic
        fun toInitParams(item: MediaItem?): VdoInitParams? {
            val text = item?.mediaMetadata?.extras?.getString("vdoInitParams") ?: return null
            val bytes = Base64.decode(text, Base64.NO_WRAP)
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                return VdoInitParams.CREATOR.createFromParcel(parcel)
            } finally {
                parcel.recycle()
            }
        }

        @JvmStatic
        fun deleteFile(path: String?): Boolean = path != null && File(path).delete()

        /** A start time in seconds as "m:ss", or "h:mm:ss" from an hour on. */
        @JvmStatic
        fun formatDuration(seconds: String?): String {
            val total = seconds?.toDoubleOrNull()?.toLong() ?: 0L
            val h = total / 3600
            val m = total % 3600 / 60
            val s = total % 60
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
            else String.format(Locale.US, "%d:%02d", m, s)
        }

        /** The display name of a language code in the device's language, e.g. "fr" gives "French". */
        @JvmStatic
        fun localizedName(context: Context, languageCode: String): String {
            val name = Locale.forLanguageTag(languageCode)
                .getDisplayName(context.resources.configuration.locales[0])
            return if (name.isNullOrEmpty()) languageCode else name
        }
    }

    /** App-level settings and texts: dictionary texts with resource fallbacks, device support. */
    object AppConfig {
        /** The dictionary's text for [key], else the string resource [resId]. */
        @JvmStatic
        fun getConfigString(context: Context, key: String, resId: Int): String =
            DictionaryProvider.getInstance(context).getMessage(key, context.getString(resId))

        /** Whether downloads run in a foreground service (with a notification). */
        @JvmField
        var foregroundEnabled = true

        @JvmStatic
        fun isForegroundEnabled(): Boolean = foregroundEnabled

        /** Cast is on when the app names its Cast options provider in its manifest. */
        @JvmStatic
        fun isCastEnabled(context: Context): Boolean {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            return info.metaData?.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME") != null
        }

        /** The SDK's name and version, sent with crash logs. */
        @JvmStatic
        fun getToolkitJson(): JSONObject = JSONObject().put("name", "Aegis").put("version", "1.28.11")

        /** Estimated size of [durationMs] of media at [bitrate] bits per second, e.g. "12.5 MB". */
        @JvmStatic
        fun formatSize(bitrate: Int, durationMs: Long): String {
            val megabytes = bitrate.toDouble() * durationMs / 1000 / 8 / (1024 * 1024)
            return String.format(Locale.US, "%.1f MB", megabytes)
        }

        /** Whether the device has a decoder for the format's sample type. */
        @JvmStatic
        fun isFormatSupported(context: Context, format: Format): Boolean {
            val mimeType = format.sampleMimeType ?: return false
            return try {
                MediaCodecUtil.getDecoderInfo(mimeType, false, false) != null
            } catch (e: MediaCodecUtil.DecoderQueryException) {
                false
            }
        }
    }
}
