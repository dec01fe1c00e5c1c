package com.ralronia.aegis.ui.view.internal

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * A simple error logger for the player.
 */
internal class PlayerErrorLogger : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        // Errors are only printed; playback state is not changed here.
        error.printStackTrace()
    }
}
