/*
 * Tests SeekBarCastAwareVolumizer, a lifecycle observer that binds a SeekBar to the music stream
 * volume when no Cast session runs. While a session runs, the bar is bound to the session's volume
 * in steps of one twentieth. Session events are raised by hand through the listener the volumizer
 * registers with the Manager. The tests expect it to unregister on stop and to read the manager's
 * current session again on the next start.
 */
package com.ralronia.aegis.cast.internal.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.framework.SessionManagerListener;
import com.ralronia.aegis.cast.CastFakes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SeekBarCastAwareVolumizerTest {

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void theSeekBarDrivesTheLocalVolumeAndTheCastVolumeWhileASessionRuns() {
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).create();
        AudioManager audio = (AudioManager) activity.get().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        CastFakes.Manager manager = new CastFakes.Manager();
        SeekBar seekBar = new SeekBar(activity.get());
        // Added as an observer before start, so start is what binds the bar and registers the
        // session listener.
        activity.get().getLifecycle().addObserver(new SeekBarCastAwareVolumizer(activity.get(), manager, seekBar));

        activity.start();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        assertEquals(3, seekBar.getProgress());
        seekBar.setProgress(5);
        // Moving the bar sets the music stream directly, one step per unit of progress.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // a cast session starts: the bar shows and sets the device's volume in twentieths
        CastFakes.FakeSession session = CastFakes.session(CastFakes.client());
        session.volume = 0.5;
        SessionManagerListener sessions = manager.listeners.get(0);
        sessions.onSessionStarted(session, "s1");
        assertEquals(20, seekBar.getMax());
        // Session volume 0.5 becomes 0.5 × 20 = 10 of 20 steps.
        assertEquals(10, seekBar.getProgress());
        // Progress 13 gives 13 / 20 = 0.65 on the session, while the music stream stays at 5.
        seekBar.setProgress(13);
        assertEquals(0.65, session.volume, 1e-9);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        session.volume = 0.25;
        // A device-side change reaches the bar through the cast listener the volumizer added to
        // the session: 0.25 × 20 = 5.
        session.castListener.onVolumeChanged();
        assertEquals(5, seekBar.getProgress());

        // Ending the session removes that cast listener and rebinds the bar to the music stream,
        // which again shows its value 5.
        sessions.onSessionEnded(session, 0);
        assertNull(session.castListener);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        assertEquals(5, seekBar.getProgress());

        // After stop the session listener is gone, and moving the bar no longer changes the stream
        // volume.
        activity.stop();
        assertTrue(manager.listeners.isEmpty());
        seekBar.setProgress(1);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void aSessionResumedOrEndedWhileTheScreenIsStoppedIsFollowed() {
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).create();
        AudioManager audio = (AudioManager) activity.get().getSystemService(Context.AUDIO_SERVICE);
        CastFakes.Manager manager = new CastFakes.Manager();
        SeekBar seekBar = new SeekBar(activity.get());
        activity.get().getLifecycle().addObserver(new SeekBarCastAwareVolumizer(activity.get(), manager, seekBar));
        activity.start();

        // a session of an earlier run of the app is resumed: the bar sets the device's volume
        CastFakes.FakeSession session = CastFakes.session(CastFakes.client());
        session.volume = 0.5;
        manager.current = session;
        ((SessionManagerListener) manager.listeners.get(0)).onSessionResumed(session, false);
        // A resumed session binds the bar in twentieths just as a started one does.
        assertEquals(20, seekBar.getMax());
        seekBar.setProgress(13);
        assertEquals(0.65, session.volume, 1e-9);

        // the session ends while the screen is stopped: on start the bar is the local volume's again
        activity.stop();
        // No event reaches the volumizer because it unregistered on stop; on start only the
        // manager's current session, now null, tells it the session is gone.
        manager.current = null;
        activity.start();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        seekBar.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Once the bar is back on the local stream, it leaves the session's volume untouched.
        assertEquals(0.65, session.volume, 1e-9);
    }
}
