/*
 * Drives the device's music stream volume through AudioManager and reports its level and maximum
 * to the listener. start pushes the current values once, then watches system settings so that any
 * later change, from this class or elsewhere, is re-read and reported; stop ends that watch.
 */
package com.ralronia.aegis.cast.internal.volume

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

internal class AudioVolumeController(private val context: Context, listener: VolumeChangeListener)
    : VolumeController(listener) {

    private
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private
    /**
     * Observer callbacks are delivered on the main thread, so the listener is called there.
     */
    val volumeObserver = VolumeObserver(Handler(Looper.getMainLooper()))

    val volume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    val maxVolume: Int
        get() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    override
    fun setVolume(volume: Int) {
        // FLAG_PLAY_SOUND plays the system feedback tone when the level changes.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND)
    }

    override
    fun start() {
        listener.onVolumeChanged(volume, maxVolume)
        context.applicationContext.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
    }

    override
    fun stop() {
        context.applicationContext.contentResolver.unregisterContentObserver(volumeObserver)
    }

    private inner
    class VolumeObserver(handler: Handler) : ContentObserver(handler) {

        override
        fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            listener.onVolumeChanged(volume, maxVolume)
        }
    }
}
