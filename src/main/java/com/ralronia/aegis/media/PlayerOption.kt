/*
 * Carries one media item's descriptive data, track lists and player configuration to the player.
 * Every constructor parameter has a default, so callers pass only what they have. toString, equals
 * and hashCode cover all ten properties, the way a data class would.
 */
package com.ralronia.aegis.media

import com.ralronia.aegis.core.fetch.PlayerConfig

class PlayerOption(
    val mediaId: String? = "",
    val title: String? = "",
    val duration: Long? = 0,
    val aspectRatio: Double? = 0.0,
    val audioOnly: Boolean = false,
    var chapters: ArrayList<*>? = ArrayList<Any>(),
    var captions: ArrayList<Caption>? = ArrayList<Caption>(),
    var posters: ArrayList<*>? = ArrayList<Any>(),
    val playerConfig: PlayerConfig? = PlayerConfig(),
    val scrubbingPreviewUrl: String? = "",
) {

    override fun toString(): String {
        return ("PlayerOption(mediaId=$mediaId, title=$title, duration=$duration, aspectRatio=$aspectRatio, " +
                "audioOnly=$audioOnly, chapters=$chapters, captions=$captions, posters=$posters, " +
                "playerConfig=$playerConfig, scrubbingPreviewUrl=$scrubbingPreviewUrl)")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayerOption) return false
        if (mediaId != other.mediaId) return false
        if (title != other.title) return false
        if (duration != other.duration) return false
        if (aspectRatio != other.aspectRatio) return false
        if (audioOnly != other.audioOnly) return false
        if (chapters != other.chapters) return false
        if (captions != other.captions) return false
        if (posters != other.posters) return false
        if (playerConfig != other.playerConfig) return false
        if (scrubbingPreviewUrl != other.scrubbingPreviewUrl) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode on a nullable value uses Kotlin's extension, which returns 0 for null, so
        // fields explicitly set to null hash without throwing.
        var result = mediaId.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + aspectRatio.hashCode()
        result = 31 * result + (if (audioOnly) 1 else 0)
        result = 31 * result + chapters.hashCode()
        result = 31 * result + captions.hashCode()
        result = 31 * result + posters.hashCode()
        result = 31 * result + playerConfig.hashCode()
        result = 31 * result + scrubbingPreviewUrl.hashCode()
        return result
    }
}
