/*
 * Requests and gives up media audio focus for one listener. On Android O and later it uses
 * AudioFocusRequest, and below that it uses the older listener-based AudioManager calls. The
 * request is built once in the constructor, so requestFocus and abandonFocus pass the same object,
 * and the platform pairs an abandon with its request that way. The AudioManager is held weakly;
 * once it is gone, requestFocus returns false and abandonFocus does nothing.
 */
package com.ralronia.aegis.core.controls;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import java.lang.ref.WeakReference;

public class AudioFocusHelper {

    public AudioFocusRequest focusRequest;

    @SuppressWarnings("FieldCanBeLocal")
    public final AudioManager.OnAudioFocusChangeListener focusListener;
    public final WeakReference<AudioManager> audioManagerRef;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener focusListener) {
        audioManagerRef =
                new WeakReference<>((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.focusListener = focusListener;
        buildFocusRequest();
    }

    public void abandonFocus() {
        if (audioManagerRef == null || audioManagerRef.get() == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            audioManagerRef.get().abandonAudioFocusRequest(focusRequest);
        else
            audioManagerRef.get().abandonAudioFocus(focusListener);
    }

    /**
     * Below O this returns before focusRequest is set, so it stays null; only the O-and-later
     * paths read it.
     */
    public final void buildFocusRequest() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        focusRequest = new AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    public boolean requestFocus() {
        if (audioManagerRef == null || audioManagerRef.get() == null)
            return false;
        // Delayed gain is accepted, so a delayed answer is not AUDIOFOCUS_REQUEST_GRANTED and this
        // returns false; the listener hears of the gain later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    == audioManagerRef.get().requestAudioFocus(focusRequest);

        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManagerRef.get().requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
}
