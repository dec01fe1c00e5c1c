/*
 * Connects subtitle search results to the player UI. When cues are found, the message view is
 * hidden and the cues go to the adapter. When an error comes in, the view is shown with a message
 * for that error. Each message is looked up through DrmHelper.AppConfig.getConfigString, using a
 * key named after the error and a string resource as the fallback, with the control view's
 * context.
 */
package com.ralronia.aegis.ui.view.internal

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ralronia.aegis.R
import com.ralronia.aegis.core.network.DrmHelper
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener

/**
 * Passes found subtitles to the adapter or shows the search error.
 */
internal class SubtitleSearchCallback(
    private val view: AppCompatTextView,
    private val adapter: SubtitleCueAdapter,
    private val control: VdoPlayerBaseControlView
) : SubtitleSearchListener {

    override fun onSubtitlesFound(subtitles: List<SubtitleCue>) {
        view.visibility = View.GONE
        adapter.setCues(subtitles)
    }

    /**
     * A null or unlisted error still makes the view visible, but its text is set to empty.
     */
    override fun onError(error: SubtitleSearchListener.Error?) {
        view.visibility = View.VISIBLE
        when (error) {
            // The key passed with each error matches the error constant's name, so configured text
            // can replace each message one by one.
            SubtitleSearchListener.Error.CAPTION_NOT_SELECTED -> view.text = DrmHelper.AppConfig.getConfigString(
                control.context,
                "CAPTION_NOT_SELECTED",
                R.string.vdo_caption_not_selected
            )

            SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE -> view.text = DrmHelper.AppConfig.getConfigString(
                control.context,
                "UNABLE_TO_PARSE_CAPTION_FILE",
                R.string.vdo_unable_to_parse_caption_file
            )

            SubtitleSearchListener.Error.INVALID_FILE_URL -> view.text = DrmHelper.AppConfig.getConfigString(
                control.context,
                "INVALID_FILE_URL",
                R.string.vdo_invalid_file_url
            )

            SubtitleSearchListener.Error.NETWORK_ERROR -> view.text = DrmHelper.AppConfig.getConfigString(
                control.context,
                "NETWORK_ERROR",
                R.string.vdo_network_error
            )

            else -> view.text = ""
        }
    }
}
