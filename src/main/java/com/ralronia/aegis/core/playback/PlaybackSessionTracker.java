/*
 * Connects an ExoPlayer to analytics sessions taken from SessionRegistry and keeps one
 * AnalyticsSink open for the current media item. Player and analytics callbacks forward events
 * such as play or pause, buffering, DRM and decoder changes to that sink. A main-looper Handler
 * drives four repeating tasks: coverage sampling every 500 ms, session beats every 15 s, offline
 * progress saves every 5 s and playback stats every 300 s. These tasks start when the player first
 * becomes READY. onMediaItemTransition swaps sessions through openMediaItem, and stopTracking ends
 * the open session, returns it to the registry and cancels the tasks.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.PlaybackStats;
import androidx.media3.exoplayer.analytics.PlaybackStatsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.params.PlayerInitConfig;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.core.session.SessionRegistry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * implementation of playback session
 * responds to playback player callbacks and manages analytics session
 * lifecycle of analytics session tied to media items being played
 */
public class PlaybackSessionTracker implements Player.Listener, AnalyticsListener, PlaybackStatsListener.Callback, Handler.Callback {
  /**
   * Used to register the receiver for playback data and to send the coverage and error broadcasts.
   */
  public Context context;
  // ----- player and session -----
  public final ExoPlayer player;
  /**
   * Sink of the item currently open. It stays null until openMediaItem runs with a non-null item,
   * so event paths check it before sending.
   */
  public AnalyticsSink session = null;
  /**
   * Item whose session is open. progressTask reads its offline licence, and releaseMediaItem flags
   * it as deletable.
   */
  public MediaItem mediaItem = null;

  public final DbAdapter dbAdapter;

  // ----- coverage -----
  public long totalPlayed = 0L;
  /**
   * Number of distinct seconds played at least once, while totalPlayed counts every sequential
   * second including repeats. resetCoverage does not clear either total.
   */
  public long totalCovered = 0L;
  /**
   * Whole second seen by the previous coverage sample. A sample counts only when its second is
   * exactly one more than this.
   */
  public long lastSecond = 0;
  /**
   * Play count per whole second of the media. Its length is 0 when coverage tracking is disabled.
   */
  public int[] coverageCounts = new int[0];

  /**
   * Latches once READY is reached with a known duration, so the start-up work in onPlaybackStarted
   * runs once per item. It is cleared on item transitions and on a later return to IDLE.
   */
  public boolean started = false;
  public boolean playing = false;
  /**
   * Previous player state, with -1 before the first callback. It is used to detect buffering edges
   * and to ignore the initial IDLE.
   */
  public int playbackState = -1;

  public final PlaybackStatsListener statsListener;

  public final Handler handler;

  public PlaybackSessionTracker(Context context, ExoPlayer player,
                                DbAdapter dbAdapter,
                                PlaybackStatsListener statsListener) {
    this.context = context;
    this.player = player;
    this.statsListener = statsListener;
    this.dbAdapter = dbAdapter;
    if (player != null) {
      player.addAnalyticsListener(statsListener);
    }
    // All periodic tasks are posted here, on the main thread. handleMessage returns false, so only
    // posted runnables do work.
    handler = new Handler(Looper.getMainLooper(), this);

    // The receiver fills adaptivePlayback and availableBitrates, which feed the quality label in
    // each session beat.
    IntentFilter filter = new IntentFilter("action_playback_data");
    LocalBroadcastManager.getInstance(context)
            .registerReceiver(intentReceiver, filter);
  }

  /**
   * The receiver is removed and stats stop before the session ends. endSession sends final stats
   * itself, so this order stops a scheduled stats send from running against a session being
   * released.
   */
  public void stopTracking() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(intentReceiver);

    handler.removeCallbacks(statsTask);
    // release session

    if (session != null) {
      endSession();
      SessionRegistry.getInstance().releaseSession(session);
      session = null;
    }

    // The mediaItem field keeps its reference after this call. Only the deletable flag of its
    // offline licence changes.
    releaseMediaItem(mediaItem);

    handler.removeCallbacks(coverageTask); // session now nullified
    handler.removeCallbacks(sessionUpdateTask); // session now nullified
    handler.removeCallbacks(progressTask);
  }

  /**
   * Only items with local configuration and an enabled offline licence are affected. They are
   * flagged deletable in the database, and progressTask clears the flag again while such an item
   * keeps playing.
   */
  public final void releaseMediaItem(MediaItem item) {
    if (item == null)
      return;

    if (item.localConfiguration != null) {
      // an offline item that is no longer played may be deleted
      final PlayerInitConfig offlineLicence = VdoUtils.toOfflineLicense(item);
      if (offlineLicence != null && offlineLicence.isEnabled()) {
        dbAdapter.setCanDelete(offlineLicence.getToken(), true);
      }
    }
  }

  /**
   * The registry is asked for a sink keyed by mediaId and offline mode. When it returns the sink
   * already held, the current session and mediaItem are kept unchanged.
   */
  public void openMediaItem(MediaItem item) {

    if (item == null) // nothing to open
      return;

    // info about the item
    final PlayerInitConfig offlineLicence = VdoUtils.toOfflineLicense(item);

    // is offline?
    final boolean offlineMode = offlineLicence != null && offlineLicence.isEnabled();
    final AnalyticsSink newSession = SessionRegistry.getInstance().getSession(item.mediaId, offlineMode);

    if (session == newSession) { // no need to switch to another session yet
      return;
    }

    // try to cancel previous media item
    releaseMediaItem(mediaItem);

    // The old sink gets its final stats, stop event and state, as in stopTracking, and is returned
    // to the registry before the reference is overwritten, so each opened session is released
    // exactly once.
    if (session != null) {
      endSession();
      SessionRegistry.getInstance().releaseSession(session);
    }
    session = newSession;
    mediaItem = item;
  }

  // ----- intent receiver for adaptive playback -----

  public boolean adaptivePlayback;
  /**
   * Raw set taken from the broadcast extra and passed as is to VdoUtils.qualityLabel.
   */
  public Set availableBitrates;

  public final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts without extras are ignored. Each flag is updated only when its key is present,
      // so a broadcast carrying one key leaves the other value untouched.
      if (intent == null || intent.getExtras() == null) {
        return;
      }
      if (intent.getExtras().containsKey("is_adaptive_playback")) {
        adaptivePlayback = intent.getBooleanExtra("is_adaptive_playback", false);
      }
      if (intent.getExtras().containsKey("available_bitrate_set")) {
        availableBitrates = (Set) intent.getSerializableExtra("available_bitrate_set");
      }
    }
  };

  /** creates list of seconds for coverage and sends initial coverage */
  public final void resetCoverage() {
    // create seconds list only if 0 < duration < 3h, otherwise disable coverage tracking
    final long durationMs = player.getDuration();
    int newLength;
    // Unknown or negative durations and lengths of three hours (10,800,000 ms) or more turn
    // coverage off with an empty array. For example, 5,400,000 ms gives 5400 slots.
    if (durationMs <= 0 || durationMs >= 3 * 60 * 60 * 1000) {
      newLength = 0;
    } else {
      // toSeconds truncates, so 90,500 ms gives 90 slots covering indices 0 to 89.
      newLength = (int) TimeUnit.MILLISECONDS.toSeconds(durationMs);
    }
    coverageCounts = new int[newLength];
    Arrays.fill(coverageCounts, 0);
    lastSecond = 0;
    // Removing before posting leaves a single coverage chain, with the first sample taken right
    // away.
    handler.removeCallbacks(coverageTask);
    handler.post(coverageTask);
  }

  /**
   * Sends a state beat every 15 s. The finally block reschedules even when the session is null or
   * building the state fails, so the chain keeps running until its callbacks are removed.
   */
  public Runnable sessionUpdateTask = new Runnable() {
    @Override
    public void run() {
      try {
        if (session != null) {
          session.addBeat(buildSessionJson());
        }
      } catch (Exception e) {
        VdoUtils.logError("VdoServiceSM", Log.getStackTraceString(e));
      } finally {
        handler.postDelayed(sessionUpdateTask, 15 * 1000);
      }
    }
  };

  /**
   * Saves offline progress and keeps the item from deletion every 5 s. The early returns for a
   * missing player, item or licence skip the repost, which ends the chain until
   * scheduleProgressTask runs again.
   */
  public Runnable progressTask = new Runnable() {
    @Override
    public void run() {
      if (player == null || mediaItem == null) {
        return;
      }
      final PlayerInitConfig config = VdoUtils.toOfflineLicense(mediaItem);
      if (config == null) {
        return;
      }
      long progress = player.getCurrentPosition();
      // When the init params' autoPlay flag is set, clipStart is added to the player position
      // before the saved progress is checked.
      if (config.getInitParams().autoPlay) {
        progress = config.getInitParams().clipStart + player.getCurrentPosition();
      }
      // The resume position is stored as a decimal string, and only when
      // VdoUtils.shouldRenewLicense accepts this progress and duration.
      if (VdoUtils.shouldRenewLicense(progress, player.getDuration())) {
        dbAdapter.updateAutoResume(mediaItem.mediaId, String.format("%s", progress));
      }
      if (config.isEnabled()) {
        // deactivate selected for deletion
        dbAdapter.setCanDelete(config.getToken(), false);
      }
      handler.postDelayed(progressTask, 5 * 1000);
    }
  };

  /**
   * The first run comes 5 s after start. Removing first prevents a second chain from stacking up.
   */
  private void scheduleProgressTask() {
    handler.removeCallbacks(progressTask);
    handler.postDelayed(progressTask, 5 * 1000);
  }

  /**
   * Samples twice per second, so each second of steady playback is seen at least once as a step of
   * exactly one. For example, with lastSecond at 41, a sample at 42,300 ms counts second 42 and a
   * sample at 42,800 ms counts nothing. A seek to 120 s counts nothing, but it moves lastSecond so
   * that second 121 counts.
   */
  public Runnable coverageTask = new Runnable() {
    @Override
    public void run() {
      final long pos = player.getCurrentPosition();
      final int s = (int) TimeUnit.MILLISECONDS.toSeconds(pos);

      try  {
        if (s == lastSecond + 1) {
          // sequential play of this second.
          totalPlayed++;
          // Seconds past the array still raise totalPlayed but never totalCovered. This happens
          // when coverage is disabled or in the part of a second that truncation dropped.
          if (s < coverageCounts.length) { // ignore if length was 0
            if (coverageCounts[s] == 0) {
              // first time
              coverageCounts[s] = 1;
              totalCovered++;
            } else {
              coverageCounts[s] += 1;
            }
            if (s > 0 && session != null) { // dont mark at t=0s or if session is not there
              session.recordCoverage(s);
            }
          }
        }
      } catch (RuntimeException e) {
        VdoUtils.logError("VdoServiceSM", Log.getStackTraceString(e));
      } finally {
        // Set in finally so that a failing recordCoverage still advances the baseline for the next
        // sample.
        lastSecond = s; // mark discontinuous or continuous
      }

      // The running totals are broadcast on every sample, including samples that counted nothing.
      Intent intent = new Intent("action_vdo_tc_tp");

      intent.putExtra("vdo_total_played", totalPlayed);
      intent.putExtra("vdo_total_covered", totalCovered);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

      handler.postDelayed(coverageTask, 500);
    }
  };

  /**
   * Copies the session into a local so its index and the player values come from one read.
   * Positions are truncated to whole seconds, and the buffered-ahead amount is clamped at 0. For
   * example, buffered 47,800 ms with current 40,000 ms gives 7.
   */
  public final String buildSessionJson() throws JSONException {
    // all data from this state
    final AnalyticsSink session = this.session;
    final long bufferedPosition =
            player == null ? 0 : player.getBufferedPosition() - player.getCurrentPosition();
    return AnalyticsSink.buildState(session == null ? 0 : session.getIndex(),
                    player == null ? 0 : (int) (player.getCurrentPosition() / 1000L),
                    bufferedPosition > 0 ? (int) (bufferedPosition / 1000L) : 0,
                    player == null ? 3 : PlaybackEvents.mapPlaybackState(playing,
                            player.getPlaybackState(), player.getPlayWhenReady()),
                    (int) totalPlayed,
                    (int) totalCovered,
                    1,
                    player != null && player.getPlaybackState() == Player.STATE_BUFFERING,
                    false,
                    0,
                    0,
                    true,
                    true,
                    true,
                    VdoUtils.qualityLabel(adaptivePlayback, availableBitrates, player.getVideoFormat()),
                    player.getVideoFormat() != null ? player.getVideoFormat().bitrate : 0,
                    VdoUtils.getSelectedTextLanguage(player.getCurrentTracks()))
            .toString();
  }

  /**
   * sends the final stats, the stop event and the last state of the current session
   */
  public void endSession() {
    // Failures are logged rather than thrown, so callers such as stopTracking still go on to
    // release the session.
    try {
      if (session != null) {
        if (statsListener != null) {
          PlaybackEvents.sendPlaybackStats(session, statsListener.getCombinedPlaybackStats());
        }
        PlaybackEvents.sendEvent(session, "stop");
        session.addBeat(buildSessionJson());
      }
    } catch (Exception e) {
      VdoUtils.logError("VdoServiceSM", Log.getStackTraceString(e));
    }
  }

  /**
   * Posting at once sends the first beat immediately. Removing first leaves a single 15 s chain.
   */
  public final void scheduleSessionUpdate() {
    handler.removeCallbacks(sessionUpdateTask);
    handler.post(sessionUpdateTask);
  }

  /**
   * Runs on each READY. Because started latches only once the duration is known, every READY seen
   * while the duration is unset resets coverage and restarts all four tasks.
   */
  private void onPlaybackStarted() {
    if (started) {
      return;
    }
    if (player.getDuration() != C.TIME_UNSET) {
      started = true;
    }
    resetCoverage();
    scheduleSessionUpdate();
    scheduleProgressTask();
    // Removing first keeps a second call before started latches from queueing another 300 s chain.
    handler.removeCallbacks(statsTask);
    handler.postDelayed(statsTask, 300 * 1000);
  }

  // ----- player listeners -----

  @Override
  public void onMediaItemTransition(MediaItem mediaItem, int reason) {
    Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    // Both flags are cleared so the next READY for the new item repeats the start-up work.
    started = false;
    playing = false;
    // The stored detail for the item being left is deleted, unless it has an empty mediaId.
    if (this.mediaItem != null && !this.mediaItem.mediaId.isEmpty()) {
      dbAdapter.deleteMediaItemDetail(this.mediaItem.mediaId); // forget
    }
    // A null item means there is nothing to switch to. openMediaItem returns early for null, so
    // the final stats, stop event and state are sent here instead.
    if (mediaItem == null) {
      endSession();
    }
    openMediaItem(mediaItem); // open a session for the new item, if any
  }

  @Override
  public void onIsPlayingChanged(boolean isPlaying) {
    Player.Listener.super.onIsPlayingChanged(isPlaying);
    PlaybackEvents.sendEvent(session, isPlaying ? "play" : "pause");
  }

  @Override
  public void onPlaybackStateChanged(int state) {
    Player.Listener.super.onPlaybackStateChanged(state);
    // Returning to IDLE after any earlier state clears the flags. The first IDLE, while
    // playbackState is still -1, is ignored.
    if (state == Player.STATE_IDLE && playbackState != -1) { // not when idle was initial
      started = false;
      playing = false;
    } else if (state == Player.STATE_ENDED) {
      PlaybackEvents.sendEvent(session, "videoEnded");
    } else if (state == Player.STATE_READY) {
      // the window is ready to be played
      playing = true;
      onPlaybackStarted();
    }
    // buffer events
    if (playbackState != Player.STATE_BUFFERING && state == Player.STATE_BUFFERING) {
      PlaybackEvents.sendBufferState(session, true);
    }
    if (playbackState == Player.STATE_BUFFERING && state != Player.STATE_BUFFERING) {
      PlaybackEvents.sendBufferState(session, false);
    }
    // Updated last, because both edge checks above compare against the previous state.
    playbackState = state;
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    Player.Listener.super.onPlayerError(error);
    // The player error is passed on within the app as a local broadcast extra.
    Intent intent = new Intent("action_vdo_playback_exception");
    intent.putExtra("vdo_playback_exception", error);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public void onVideoSizeChanged(VideoSize videoSize) {
    Player.Listener.super.onVideoSizeChanged(videoSize);
    VdoUtils.logDebug("VdoServiceSM", String.format(Locale.US, "size: %d x %d (pr %f)",
            videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio));
    try {
      PlaybackEvents.sendVideoSize(session, videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
    } catch (Exception e) {
      VdoUtils.logError("VdoServiceSM", Log.getStackTraceString(e));
    }
  }

  @Override
  public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
  }

  @Override
  public boolean handleMessage(Message message) {
    return false;
  }

  /**
   * Each DRM callback forwards a fixed label to the open session and does nothing when no session
   * is open.
   */
  @Override
  public void onDrmSessionReleased(EventTime eventTime) {
    AnalyticsListener.super.onDrmSessionReleased(eventTime);
    if (session == null) {
      return;
    }
    PlaybackEvents.sendDrmSession(session, "Session Released");
  }

  @Override
  public void onDrmSessionAcquired(EventTime eventTime, int state) {
    AnalyticsListener.super.onDrmSessionAcquired(eventTime, state);
    if (session == null) {
      return;
    }
    PlaybackEvents.sendDrmSession(session, "Session Acquired");
  }

  @Override
  public void onDrmKeysLoaded(EventTime eventTime) {
    AnalyticsListener.super.onDrmKeysLoaded(eventTime);
    if (session == null) {
      return;
    }
    PlaybackEvents.sendDrmSession(session, "Key Loaded");
  }

  @Override
  public void onDrmKeysRemoved(EventTime eventTime) {
    AnalyticsListener.super.onDrmKeysRemoved(eventTime);
    if (session == null) {
      return;
    }
    PlaybackEvents.sendDrmSession(session, "Keys Removed");
  }

  @Override
  public void onDrmKeysRestored(EventTime eventTime) {
    AnalyticsListener.super.onDrmKeysRestored(eventTime);
    if (session == null) {
      return;
    }
    PlaybackEvents.sendDrmSession(session, "Key Restored");
  }

  @Override
  public void onDrmSessionManagerError(EventTime eventTime, Exception e) {
    AnalyticsListener.super.onDrmSessionManagerError(eventTime, e);
    if (session == null) {
      return;
    }
    PlaybackEvents.sendDrmSession(session, "Session Manager Error");
  }

  @Override
  public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    AnalyticsListener.super.onLoadStarted(eventTime, loadEventInfo, mediaLoadData);
  }
  
  @Override
  public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    AnalyticsListener.super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData);
  }
  
  @Override
  public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                 IOException error, boolean wasCanceled) {
  }
  
  @Override
  public void onLoadCanceled(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
  }
  
  /**
   * The decoder name is forwarded only while a session is open. Send failures are logged so the
   * player callback does not throw.
   */
  @Override
  public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long timestampMs, long durationMs) {
    if (session != null) {
      try {
        PlaybackEvents.sendAudioCdc(session, decoderName);
        VdoUtils.logDebug("acdc", decoderName);
      } catch (Exception e) {
        VdoUtils.logError("VdoServiceSM", Log.getStackTraceString(e));
      }
    }
  }
  
  @Override
  public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long timestampMs, long durationMs) {
    if (session != null) {
      try {
        PlaybackEvents.sendVideoCdc(session, decoderName);
        VdoUtils.logDebug("vcdc", decoderName);
      } catch (Exception e) {
        VdoUtils.logError("VdoServiceSM", Log.getStackTraceString(e));
      }
    }
  }
  
  // ----- stats updates -----
  public final Runnable statsTask = new Runnable() {
    @Override
    public void run() {
      try {
        if (session != null && statsListener != null) {
          PlaybackEvents.sendPlaybackStats(session, statsListener.getCombinedPlaybackStats());
        }
      } catch (JSONException e) {
        VdoUtils.logError("VdoServiceSM", e.getMessage());
      }
      handler.postDelayed(this, 300 * 1000);
    }
  };

  @Override
  public void onPlaybackStatsReady(EventTime eventTime, PlaybackStats playbackStats) {

  }

  /**
   * Call this after stopTracking, which still needs these runnables and the context to cancel
   * posts and to unregister the receiver.
   */
  public void release() {
    coverageTask = null;
    sessionUpdateTask = null;
    progressTask = null;
    context = null;
  }
}
