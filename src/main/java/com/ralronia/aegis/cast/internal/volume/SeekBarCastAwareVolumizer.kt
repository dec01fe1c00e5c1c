package com.ralronia.aegis.cast.internal.volume

import android.content.Context
import android.widget.SeekBar
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager

internal class SeekBarCastAwareVolumizer(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val seekBar: SeekBar
) : SessionVolumeListener<CastSession>, SeekBar.OnSeekBarChangeListener, VolumeController.VolumeChangeListener,
    DefaultLifecycleObserver {

    /**
     * Exactly one controller is active; it is swapped whole when a cast session starts, resumes
     * or ends and on start, never mutated in place.
     */
    private var controller: VolumeController

    init {
        // Saved state is turned off so a restored progress cannot overwrite the volume the active
        // controller reports on start.
        seekBar.isSaveEnabled = false

        controller = currentController()
    }

    // control the cast device's volume while a cast session is running, else the local stream volume
    private
    fun currentController(): VolumeController = if (sessionManager.currentCastSession != null) {
        CastVolumeController(sessionManager.currentCastSession!!, this)
    } else {
        AudioVolumeController(context, this)
    }

    override
    fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // a session may have started, ended or resumed while stopped, when no callback came
        controller = currentController()
        controller.start()
        // Listeners are attached only between onStart and onStop, so no volume writes or session
        // callbacks arrive while stopped.
        seekBar.setOnSeekBarChangeListener(this)
        sessionManager.addSessionManagerListener(this, CastSession::class.java)
    }

    override
    fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        controller.stop()
        seekBar.setOnSeekBarChangeListener(null)
        sessionManager.removeSessionManagerListener(this, CastSession::class.java)
    }

    override
    fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override
    fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    override
    fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Programmatic updates are filtered out in updateSeekBar, so only user drags reach the
        // controller here.
        controller.setVolume(progress)
    }

    override
    fun onVolumeChanged(volume: Int, maxVolume: Int) {
        updateSeekBar(volume, maxVolume)
    }

    override
    fun onSessionStarted(castSession: CastSession, sessionId: String) {
        switchController(CastVolumeController(castSession, this))
    }

    override
    fun onSessionEnded(castSession: CastSession, error: Int) {
        switchController(AudioVolumeController(context, this))
    }

    override
    fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {
        switchController(CastVolumeController(castSession, this))
    }

    private
    /**
     * The old controller is stopped before the new one starts, so its listener cannot push a stale
     * volume after the switch.
     */
    fun switchController(volumeController: VolumeController) {
        controller.stop()
        controller = volumeController
        volumeController.start()
    }

    // updates the seek bar without reporting the change back as user input
    private
    fun updateSeekBar(volume: Int, maxVolume: Int) {
        // Detaching first keeps the max and progress writes from calling onProgressChanged and
        // echoing the value back as a setVolume.
        seekBar.setOnSeekBarChangeListener(null)
        seekBar.max = maxVolume
        seekBar.progress = volume
        seekBar.setOnSeekBarChangeListener(this)
    }
}
