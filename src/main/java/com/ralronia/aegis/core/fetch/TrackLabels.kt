package com.ralronia.aegis.core.fetch

import com.ralronia.aegis.core.network.DoubleUtils
import com.ralronia.aegis.media.Track
import java.util.Locale
import kotlin.math.min

/**
 * Build [QualityTrackLabel] string values for quality selection
 * @param offset [Int] value added to each track's bitrate before its labels are computed.
 */
internal class TrackLabels(private val offset: Int) {

    fun pixelLabels(trackList: List<Track>) =
        trackList.map { track -> "${min(track.width, track.height)}p" }

    fun dimensionLabels(trackList: List<Track>) =
        trackList.map { track -> "${track.width}x${track.height}" }

    /**
     * Rounds to the nearest kilobit using 1024 bits per kilobit, so 1,000,000 bps gives "977
     * kbps".
     */
    fun kbpsLabels(trackList: List<Track>) =
        trackList.map { track -> "${Math.rint((track.bitrate + offset) / 1024.0).toInt()} kbps" }

    fun megabyteLabels(trackList: List<Track>, durationMs: Long) =
        if (durationMs == 0L) null else trackList.map { track ->
            // whole seconds of the duration given in milliseconds
            val seconds = (durationMs / 1000).toDouble()
            "${Math.round((track.bitrate + offset) * seconds / (8 * 1024 * 1024))} MB"
        }

    fun gigabytesPerHourLabels(trackList: List<Track>): List<String> {
        // Integer division runs before the conversion to double, so kilobytes per minute are
        // truncated. Example: 1,048,576 bps gives 7680 KB/min, then 460,800 KB/hr, then 450.0
        // MB/hr.
        val gbPerHourValues =
            trackList.map { track ->
                "%.1f".format(Locale.US, (track.bitrate + offset)
                        .times(60) // bits per minute
                        .div(8 * 1024) // kilobytes per minute
                        .toDouble()
                        .times(60) // kilobytes per hour
                        .div(1024) // megabytes per hour
                ).toDouble()
            }
        return simplifyValues(gbPerHourValues).map {
            // Values of 1024 MB/hr or more are shown in GB/hr, so 1536.0 reads as 1.5 GB/hr.
            if (it.toFloat() >= 1024) "${DoubleUtils.toDisplayString((it.toFloat() / 1024).toDouble())} GB/hr"
            else "${DoubleUtils.toDisplayString(it)} MB/hr" }
    }

    /**
     * The smaller side is used so portrait and landscape tracks of the same size get the same
     * class.
     */
    fun standardHdLabels(trackList: List<Track>) =
        trackList.map { track ->
            when (min(track.width, track.height)) {
                in Int.MIN_VALUE..700 -> "SD"
                in 701..1080 -> "HD"
                in 1081..1300 -> "FHD"
                in 1301..1900 -> "2K"
                else -> "4K"
            }
        }

    fun standardHqLabels(trackList: List<Track>) =
        trackList.map { track ->
            val trackRate = (track.bitrate + offset) / 1024.0
            // Sorted per track so the lowest and highest rates can be found; equal rates compare
            // equal as doubles, so if all tracks share one rate every track becomes "HQ".
            val bitrateList = trackList.map { (it.bitrate + offset) / 1024.0 }.sorted()
            when (trackRate) {
                bitrateList.last() -> "HQ"
                bitrateList.first() -> "LQ"
                else -> when (bitrateList.size) {
                    // With exactly three tracks the single middle track gets a plain "SD" with no
                    // index.
                    3 -> "SD"
                    else -> "SD ${
                        bitrateList.subList(1, bitrateList.size - 1)
                            .indexOf(trackRate) + 1
                    }"
                }
            }
        }

    fun roundedKbpsLabels(trackList: List<Track>): List<String> {
        val kbpsValues = trackList.map { track -> Math.rint((track.bitrate + offset) / 1024.0) }
        return simplifyValues(kbpsValues).map { "${DoubleUtils.toDisplayString(it)} kbps" }
    }

    /**
     * Appends supplied label to the language field of the tracks' list.
     * If [Track.language] is empty, it is replaced by the label; otherwise the first part of the suffix,
     * the label and the second part of the suffix (if any) are appended, separated by whitespace
     */
    fun appendLabels(trackList: List<Track>, labels: List<String>, suffix: String) =
        trackList.forEachIndexed { index, track ->
            if (track.language.isNullOrEmpty()) {
                // Labels are matched by index; every label builder maps the same list, so the
                // sizes agree.
                track.language = labels[index]
            } else {
                // split("") yields single characters, and the filter drops the empty ends, so the
                // separator is the first character of the trimmed suffix and the value is the
                // second; either is empty if the suffix is shorter.
                val (suffixSeparator, suffixValue) = suffix.trim().split("")
                    .filter { it.length > 0 }
                    .let { Pair(it.getOrNull(0) ?: "", it.getOrNull(1) ?: "") }
                track.language = track.language + " $suffixSeparator ${labels[index]}"
                if (suffixValue.isNotEmpty())
                    track.language = track.language + " $suffixValue"
            }
        }

    fun applyQualityLabels(videoTracks: List<Track>, qualityTrackLabel: QualityTrackLabel, durationMs: Long) {
        // A null key set leaves the tracks unchanged, and unknown keys are ignored. Each key
        // appends again to the language, so labels stack in the set's iteration order.
        qualityTrackLabel.keys?.let { keySet ->
            for (key in keySet) {
                // MB labels are skipped when the duration is zero, because megabyteLabels then
                // returns null.
                when (key) {
                    "MB" -> megabyteLabels(videoTracks, durationMs)?.let { megabyteLabelList ->
                        appendLabels(videoTracks, megabyteLabelList, qualityTrackLabel.suffix)
                    }
                    "PIXELS" ->
                        appendLabels(videoTracks, pixelLabels(videoTracks), qualityTrackLabel.suffix)
                    "ROUNDED_kbps" ->
                        appendLabels(videoTracks, roundedKbpsLabels(videoTracks), qualityTrackLabel.suffix)
                    "STANDARD_HD" ->
                        appendLabels(videoTracks, standardHdLabels(videoTracks), qualityTrackLabel.suffix)
                    "STANDARD_HQ" ->
                        appendLabels(videoTracks, standardHqLabels(videoTracks), qualityTrackLabel.suffix)
                    "DIMENSION" ->
                        appendLabels(videoTracks, dimensionLabels(videoTracks), qualityTrackLabel.suffix)
                    "kbps" ->
                        appendLabels(videoTracks, kbpsLabels(videoTracks), qualityTrackLabel.suffix)
                    "GB_PER_HOUR" ->
                        appendLabels(videoTracks, gigabytesPerHourLabels(videoTracks), qualityTrackLabel.suffix)
                }
            }
        }
    }

    companion object SeriesNormalizer {

        private fun List<Double>.allDistinct() =
            toSet().size == size

        /**
         * Rounds the values to the fewest decimal places, starting from two, at which they all stay distinct,
         * trying no more places than the least precise value has.
         * @return the rounded values, or the values unchanged if no such precision is found
         */
        fun simplifyValues(numbers: List<Double>): List<Double> {
            var values = numbers
            // Holds the smallest decimal count among the values. If it is below 2, the range is
            // empty and the values stay unchanged.
            var maxDecimals = Int.MAX_VALUE
            for (value in values) {
                val decimals = DoubleUtils.countDecimals(value)
                if (maxDecimals > decimals) maxDecimals = decimals
            }
            for (decimals in 2..maxDecimals) {
                val rounded = numbers.map { DoubleUtils.roundToPrecision(it, decimals) }
                // An empty list counts as distinct, so it returns at once.
                if (rounded.allDistinct()) {
                    values = rounded
                    break
                }
            }
            return values
        }

    }

}
