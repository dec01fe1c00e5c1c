/*
 * Volume sources share this contract: start begins reporting changes to the listener, stop ends
 * them.
 */
package com.ralronia.aegis.cast.internal.volume

internal
abstract class VolumeController(protected val listener: VolumeChangeListener) {

    abstract fun setVolume(volume: Int)

    abstract fun start()

    abstract fun stop()

    interface VolumeChangeListener {
        fun onVolumeChanged(volume: Int, maxVolume: Int)
    }
}
