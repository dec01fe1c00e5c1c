package com.ralronia.aegis.ui.view

/**
 * Listener for the full-screen action events.
 */
fun interface FullScreenActionListener {

    /**
     * Called when full-screen action is triggered.
     */
    fun onFullScreenAction(expand: Boolean): Boolean

}
