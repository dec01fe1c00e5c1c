/*
 * Controls the volume of the cast device behind a session, mapping its 0 to 1 level onto integer
 * steps out of 20; start reports the level once and then relays each volume callback from the
 * session.
 */
package com.ralronia.aegis.cast.internal.volume

import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.framework.CastSession

internal class CastVolumeController(private val session: CastSession, listener: VolumeChangeListener)
    : VolumeController(listener) {

    private
    val volumeStep = 0.05 // cast volume range is 0 to 1 represented in 0.05 steps

    val maxVolume = 20 // 0/20, 1/20, 2/20, ...

    private
    val castListener = CastVolumeCallback()

    /**
     * A session volume of 0.5 gives 0.5 / 0.05 = 10; the division result is truncated toward zero,
     * not rounded.
     */
    val volume: Int
        get() = (session.getVolume() / volumeStep).toInt()

    override
    fun setVolume(volume: Int) {
        session.setVolume(volumeStep * volume)
    }

    override
    fun start() {
        listener.onVolumeChanged(volume, maxVolume)
        session.addCastListener(castListener)
    }

    override
    fun stop() {
        session.removeCastListener(castListener)
    }

    private
    inner class CastVolumeCallback : Cast.Listener() {

        override
        fun onVolumeChanged() {
            listener.onVolumeChanged(volume, maxVolume)
        }
    }
}
