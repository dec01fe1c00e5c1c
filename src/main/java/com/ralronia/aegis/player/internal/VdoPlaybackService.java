/*
 * Runs playback as a media library service. onCreate builds a PlayerSession under a fresh random
 * id, takes its ExoPlayer and wraps it in a MediaLibrarySession. That session's callback is a
 * StopCommandCallback built from the session's stop listener. Controllers that connect get that
 * session back. Teardown goes through releaseSession on destroy and, in one playback mode, when
 * the app's task is removed.
 */
package com.ralronia.aegis.player.internal;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.ralronia.aegis.core.playback.PlayerSession;
import com.ralronia.aegis.core.playback.StopCommandCallback;
import com.ralronia.aegis.player.VdoPlayerSetting;

import java.util.UUID;

public class VdoPlaybackService extends MediaLibraryService implements MediaLibraryService.MediaLibrarySession.Callback {

    public MediaLibrarySession mediaSession = null;
    public String sessionId;
    public PlayerSession playbackSession;

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same id is passed back to PlayerSession.release, so creation and release refer to
        // one session.
        sessionId = UUID.randomUUID().toString();
        playbackSession = PlayerSession.create(getBaseContext(), sessionId);

        ExoPlayer player = playbackSession.getPlayer();
        StopCommandCallback stopCommandCallback = new StopCommandCallback(
                playbackSession.getStopListener()
        );

        mediaSession = new MediaLibrarySession.Builder(this, player, stopCommandCallback).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseSession();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The mode is compared as a string, so only an exact match with
        // CONTINUE_PLAYBACK_ON_BACK_PRESS stops the service here.
        if (playbackSession.getPlaybackMode().equals(
                VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS.toString()
        )) {
            stopSelf();
            releaseSession();
        }
    }

    /**
     * Both fields are set to null, so a repeated call finds nothing left to release.
     */
    public final void releaseSession() {
        if (playbackSession != null) {
            playbackSession.release(getBaseContext(), sessionId);
        }
        playbackSession = null;

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }
}
