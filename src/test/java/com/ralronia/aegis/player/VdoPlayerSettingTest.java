/*
 * Checks that VdoPlayerSetting.apply stores its choices where the SDK reads them: PlayerSettings
 * reports the playback mode changing from DEFAULT to the applied mode, and the buffer goal is
 * saved as an int in the SDK's shared preferences.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ralronia.aegis.core.playback.PlayerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VdoPlayerSettingTest {

    @Test
    public void appliedSettingsAreSavedForThePlayer() {
        Context context = RuntimeEnvironment.getApplication();
        // Each Robolectric test has a fresh application with empty preferences, so the mode starts
        // as DEFAULT.
        assertEquals("DEFAULT", PlayerSettings.getRequestedPlaybackMode(context));

        new VdoPlayerSetting.Builder()
                .setBufferMs(20_000)
                .setPlaybackMode(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT)
                .build()
                .apply(context);

        assertEquals("CONTINUE_PLAYBACK_ON_APP_EXIT", PlayerSettings.getRequestedPlaybackMode(context));
        // Using 0 as the fallback makes the check fail if the key was never written.
        assertEquals(20_000, context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE)
                .getInt("BUFFERING_GOAL_MS", 0));
    }
}
