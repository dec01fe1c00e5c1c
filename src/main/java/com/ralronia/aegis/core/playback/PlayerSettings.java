/*
 * Copies the playback mode, download location and buffering goal from a VdoPlayerSetting builder,
 * then persists them on request. The static helpers read and write playback modes in the same
 * preferences file without an instance. When a key has never been written, they return DEFAULT's
 * string form.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralronia.aegis.player.VdoPlayerSetting;

/**
 * Player settings copied from a builder and saved to the "com_ralronia_aegis_setting" preferences
 * file.
 */
public abstract class PlayerSettings {

    public VdoPlayerSetting.VdoPlaybackMode playbackMode;
    public String downloadLocation;
    public int bufferingGoalMs;

    public PlayerSettings(VdoPlayerSetting.Builder builder) {
        this.playbackMode = builder.playbackMode;
        // The download location comes from the builder's name field.
        this.downloadLocation = builder.name;
        this.bufferingGoalMs = builder.bufferMs;
    }

    public static String getPlayingPlaybackMode(Context context) {
        String mode = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE).getString("VDO_PLAYING_PLAYBACK_MODE", VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
        return mode;
    }

    /**
     * Returns the mode written by saveSettings. The playing mode is a separate key, written only
     * through setPlayingPlaybackMode.
     */
    public static String getRequestedPlaybackMode(Context context) {
        String mode = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE).getString("VDO_REQUESTED_PLAYBACK_MODE", VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
        return mode;
    }

    public static void setPlayingPlaybackMode(Context context, String playbackMode) {
        context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE).edit().putString("VDO_PLAYING_PLAYBACK_MODE", playbackMode).apply();
    }


    /**
     * Each value is committed by its own apply call. playbackMode must be non-null, or toString
     * throws before the mode and buffering goal are stored.
     */
    public void saveSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
        preferences.edit().putString("VDO_DOWNLOAD_LOCATION", downloadLocation).apply();
        preferences.edit().putString("VDO_REQUESTED_PLAYBACK_MODE", playbackMode.toString()).apply();
        preferences.edit().putInt("BUFFERING_GOAL_MS", bufferingGoalMs).apply();
    }

}
