package com.ralronia.aegis.ui.view

import com.ralronia.aegis.player.VdoInitParams

/**
 * Used to generate video initialization parameters.
 */
fun interface VdoParamsGenerator {
    /**
     * Returns the initialization parameters.
     */
    fun generateParams(): VdoInitParams
}
