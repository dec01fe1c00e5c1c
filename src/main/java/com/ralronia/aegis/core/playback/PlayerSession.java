package com.ralronia.aegis.core.playback;

import android.content.Context;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * The one player that the player views and the playback service share. The first create builds
 * it: SDK DRM sessions, load retries, a data source that also reads downloads, the buffer goal of
 * the player settings and the analytics tracker. It is released when the last id that created it
 * is released.
 */
public final class PlayerSession {

    /**
     * Guarded by the class lock in create, destroy and release; null again after the last release.
     */
    public static PlayerSession instance;

    public final Context context;
    public final ExoPlayer player;
    public PlaybackSessionTracker tracker;
    /**
     * A set, so an id added twice counts once, and a single release of it drops it.
     */
    public final Set<String> ids = new HashSet<>();

    public PlayerSession(Context context) {
        this.context = context;
        int bufferingGoalMs = context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE)
                .getInt("BUFFERING_GOAL_MS", DefaultLoadControl.DEFAULT_MAX_BUFFER_MS);
        // Min and max are both the goal. A stored goal below either default buffer-for-playback
        // value makes the builder throw IllegalArgumentException.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(bufferingGoalMs, bufferingGoalMs,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(DownloadUtil.getDataSourceFactory(context))
                .setDrmSessionManagerProvider(new VdoDrmSessionManagerProvider(context))
                .setLoadErrorHandlingPolicy(new LoadRetryPolicy());
        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build();
        // The lambda reads this.tracker when stats arrive, after the field is assigned below.
        PlaybackStatsListener statsListener = new PlaybackStatsListener(false,
                (eventTime, playbackStats) -> this.tracker.onPlaybackStatsReady(eventTime, playbackStats));
        tracker = new PlaybackSessionTracker(context, player, DbAdapter.getInstance(context), statsListener);
        // The tracker is registered both as a player listener and as an analytics listener.
        player.addListener(tracker);
        player.addAnalyticsListener(tracker);
    }

    /**
     * The shared session, built on the first call; id names the caller for {@link #release}.
     */
    public static synchronized PlayerSession create(Context context, String id) {
        if (instance == null) {
            // The application context is used so the shared player keeps no Activity alive.
            instance = new PlayerSession(context.getApplicationContext());
        }
        // Added on every call, including when the session already existed.
        instance.ids.add(id);
        return instance;
    }

    public static synchronized void destroy(Context context, String id) {
        if (instance != null) {
            instance.release(context, id);
        }
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public PlaybackSessionTracker getStopListener() {
        return tracker;
    }

    public String getPlaybackMode() {
        return PlayerSettings.getPlayingPlaybackMode(context);
    }

    /**
     * Drops the id; once no id is left the tracking stops and the player is released.
     */
    public void release(Context context, String id) {
        // Only the id bookkeeping and the instance reset are under the lock. The release steps run
        // after it, so a create in between builds a new session instead of returning this one.
        synchronized (PlayerSession.class) {
            ids.remove(id);
            if (!ids.isEmpty()) {
                return;
            }
            // The check keeps a stale session from clearing a newer instance.
            if (instance == this) {
                instance = null;
            }
        }
        // The tracker is stopped and released before the player it listens to.
        tracker.stopTracking();
        tracker.release();
        player.release();
    }
}
