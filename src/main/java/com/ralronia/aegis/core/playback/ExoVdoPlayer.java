/*
 * Drives a Media3 Player on behalf of a VdoPlayer-style interface and turns its callbacks into
 * events for registered listeners. The player listener posts numbered messages to a main-looper
 * Handler, and handleMessage in this class notifies listeners and analytics from there. prepare
 * checks ADB state and, unless ADB is on, hands the session to a subclass's loadSession. Message 2
 * then runs startPlaybackInternal, whose prepareMedia sets track preferences, bitrate caps,
 * metadata and clipping before preparing the player and seeking to a resume position. Local
 * broadcasts feed play counters, server resume ranges and playback errors back in. stop clears
 * per-session state; dispose frees the handlers and the background thread.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.session.MediaController;

import com.google.common.collect.ImmutableList;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.device.AdbPoller;
import com.ralronia.aegis.core.device.AdbStatus;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.fetch.ErrorInfo;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.network.DictionaryProvider;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.network.SecurityLevel;
import com.ralronia.aegis.core.prefs.SessionPrefs;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoMediaMetadata;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleParser;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base playback controller that bridges VdoPlayer calls to an underlying Media3 player.
 * <p>Handles subtitle search, resume handling, analytics, error mapping and DRM retry.
 * <p>Uses a dedicated {@link HandlerThread} for saving the playback position.
 */
public abstract class ExoVdoPlayer implements PlaybackHost, Handler.Callback, AdbPoller.Listener {
  private static final String TAG = "VdoExo";
  /**
   * Action of the local broadcasts that errorReceiver listens for; each carries a serialized
   * ExoPlaybackException under VDO_EXTRA_EXCEPTION.
   */
  private static final String VDO_PLAYBACK_ERROR_ACTION = "action_vdo_playback_exception";
  private static final String VDO_EXTRA_EXCEPTION = "vdo_playback_exception";
  private static final String VDO_INITIAL_PLAYBACK_NOTIFY = "vdo-action-retry-playback";
  /**
   * Extra key under which errorReceiver puts the mapped PlaybackError when it re-broadcasts codes
   * 2036 and 2039 under VDO_INITIAL_PLAYBACK_NOTIFY.
   */
  private static final String VDO_PLAYBACK_NOTIFY_ERROR = "error";
  /**
   * The player can be an ExoPlayer or a MediaController; stop and setPlayWhenReady branch on which
   * one it is.
   */
  public final Player player;
  /**
   * A copy-on-write set, so main-thread loops over the listeners are not disturbed by adds or
   * removes from other threads, and adding the same listener twice keeps one entry.
   */
  public final CopyOnWriteArraySet<VdoPlayer.PlaybackEventListener> listeners;
  /**
   * Store of resume positions: resumePlayback reads it by cacheKey and inserts missing entries,
   * and syncPosition writes to it by session id.
   */
  public final DbAdapter resumeStore;
  // captions of the loaded media
  public final ArrayList<Caption> captions;
  // triggered analytics events
  public final AnalyticsSink analyticsLogger;
  /**
   * Runs on the player's callback thread; most callbacks only post a message to mainHandler, and
   * handleMessage delivers it to listeners with the same code (101 to 109).
   */
  public Player.Listener playerListener = new Player.Listener() {
    @Override
    public void onCues(CueGroup cueGroup) {
      // Cues reach the text output only while its weak reference still holds an object.
      TextOutput output = (TextOutput) textOutputRef.get();
      if (output != null) {
        output.onCues(cueGroup);
      }
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
      VdoUtils.logDebug(TAG, "loading " + isLoading);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      // Message ints cannot hold a boolean, so playWhenReady travels in arg1 as 1 or 0 and the
      // playback state in arg2; case 105 turns arg1 back into a boolean.
      mainHandler.obtainMessage(105, playWhenReady ? 1 : 0, player.getPlaybackState())
        .sendToTarget();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters parameters) {
      VdoUtils.logDebug(TAG, "params changed");
      // The speed is boxed as a Float in obj; case 107 unboxes it before calling
      // notifySpeedChanged.
      mainHandler.obtainMessage(107, Float.valueOf(parameters.speed)).sendToTarget();
      // Saving the speed and reporting the change run on a new thread, off the player's callback
      // thread.
      new Thread(() -> persistPlaybackSpeed(parameters)).start();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
      VdoUtils.logDebug(TAG,
        "state changed: " + player.getPlayWhenReady() + " " + VdoUtils.playerStateName(state));
      // The surface view is set again on every change to READY, so a surface reattached between
      // preparations is picked up.
      if (state == Player.STATE_READY) {
        player.setVideoSurfaceView(surfaceView);
      }
      // The old state is read before playbackState is overwritten, so the cases below can see
      // transitions; for example BUFFERING followed by BUFFERING posts no second buffering
      // message.
      int previousState = playbackState;
      playbackState = state;
      switch (state) {
        case Player.STATE_IDLE:
          VdoUtils.logDebug(TAG, "unexpected state : " + VdoUtils.playerStateName(state));
          break;
        case Player.STATE_BUFFERING:
          if (previousState != Player.STATE_BUFFERING) {
            mainHandler.obtainMessage(102, 1, 0).sendToTarget();
          }
          break;
        case Player.STATE_READY:
          // ready is set again on each READY; errorReceiver clears it when it recovers in place,
          // so only one such recovery runs per READY. startProgress does its work only once,
          // because it checks progressStarted.
          ready = true;
          startProgress(true);
          if (previousState == Player.STATE_BUFFERING) {
            mainHandler.obtainMessage(102, 0, 0).sendToTarget();
          }
          break;
        case Player.STATE_ENDED:
          mainHandler.obtainMessage(106).sendToTarget();
          break;
        default:
          break;
      }
      // A state message goes out for every state, IDLE and ENDED included, after any buffering or
      // ended message posted above.
      mainHandler.obtainMessage(105, player.getPlayWhenReady() ? 1 : 0, state).sendToTarget();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
      Player.Listener.super.onTimelineChanged(timeline, reason);
      // The Media3 timeline is wrapped in a TimelineAdapter so case 109 can hand it to listeners
      // as a VdoTimeLine together with the change reason.
      TimelineAdapter adapter = new TimelineAdapter(timeline);
      mainHandler.obtainMessage(109, Pair.create(adapter, Integer.valueOf(reason))).sendToTarget();
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
      // For external playback, track changes are not reported, saved or restored at all.
      if (session.externalPlayback) {
        return;
      }
      // Both lists are built here on the player's thread from the tracks in effect now, and travel
      // together as a Pair to case 104.
      Track[] available = collectTracks();
      Track[] selected = collectTracksByGroup();
      mainHandler.obtainMessage(104, Pair.create(available, selected)).sendToTarget();
      try {
        PlaybackEvents.sendTrackChange(analyticsLogger, selected);
      } catch (JSONException e) {
        VdoUtils.logError(TAG, Log.getStackTraceString(e));
      }
      // dispose sets context to null, so the caption language is saved only while the player is
      // not disposed.
      if (context != null) {
        new Thread(() -> persistCaptionLanguage(selected)).start();
      }
      // Selections carried over in session.tracks are applied only for an inactive connection,
      // which is also the only case in which prepareMedia leaves pendingTracks set.
      if (session.connectionState.isInactive()) {
        if (pendingTracks != null && pendingTracks.length > 0) {
          VdoUtils.logDebug(TAG, "restore selections");
          for (Track track : pendingTracks) {
            try {
              selectTrack(track);
            } catch (NullPointerException e) {
              VdoUtils.logError(TAG, Log.getStackTraceString(e));
            }
          }
          // Cleared after the first pass so later track changes do not apply the saved selections
          // again; a NullPointerException from one track is logged and the loop goes on with the
          // rest.
          pendingTracks = null;
        }
      }
      // The adaptive flag is broadcast on every reported track change, for example after
      // selectTrack switches between auto and a fixed quality.
      sendAdaptiveState(hasAdaptiveVideoTracks());
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
      notifyVideoSize(videoSize);
    }

    // The new speed is compared with the saved one before it is saved, so a rateChange event is
    // logged only when the speed differs from what was stored.
    public final void persistPlaybackSpeed(PlaybackParameters parameters) {
      float speed = parameters.speed;
      if (speed != SessionPrefs.getInstance().getSpeed(context)) {
        reportEvent("rateChange");
      }
      SessionPrefs.getInstance().saveSpeed(context, speed);
    }

    // Type 3 is the text type in the Track mapping used by selectTrack. An event is logged only
    // when a saved language exists and differs from the new one, and with several text tracks the
    // last one's language is what stays saved.
    public final void persistCaptionLanguage(Track[] tracks) {
      for (Track track : tracks) {
        if (track.type == 3) {
          String savedLanguage = SessionPrefs.getInstance().getCaption(context);
          if (savedLanguage != null && !savedLanguage.equals(track.language)) {
            reportEvent("captionLanguageChange");
          }
          SessionPrefs.getInstance().saveCaption(context, track.language);
        }
      }
    }

    // Player errors cause no action in this listener; the error handling in this class starts from
    // the broadcast that errorReceiver receives.
    @Override
    public void onPlayerError(PlaybackException error) {
    }
  };
  /**
   * Bound to the main looper with this object as its Callback, so every message posted here is
   * handled by handleMessage on the main thread; dispose sets it to null.
   */
  public Handler mainHandler;
  public Context context;
  public boolean released = false;
  /**
   * Null before prepare and after stop; most methods that read it return early when it is null.
   */
  public PlaybackHost.InitConfig session;
  public AdbPoller adbPoller;
  public String cacheKey;
  public String mediaTitle;
  public String mediaDescription;
  /**
   * Read by prepareMedia for the clipping check and by resumePlayback for the near-end check; stop
   * resets it to 0.
   */
  public int duration;
  public MediaInfo mediaInfo;
  /**
   * Cached copy of the player's parameters: each change is built from it, stored back here and
   * then pushed to the player, and refreshTrackParams reloads it from the player.
   */
  public TrackSelectionParameters trackSelectionParameters;
  // DRM security level, lowered to L3 on a retry
  public SecurityLevel retryState = SecurityLevel.L1;
  public PlayerOption playerOption;
  // guards resume position reads and writes
  public final Object lock = new Object();
  /**
   * Background thread started by the constructor; seekTo posts syncPosition to it so database
   * writes stay off the main thread, and dispose quits it.
   */
  public final HandlerThread playbackThread;
  public Handler playbackHandler;
  /**
   * Set from the enf_blocked_action broadcast; while it is true, errorReceiver does not try the L3
   * retry.
   */
  public boolean enfBlocked = false;
  /**
   * Parsed subtitle files by caption URL; a concurrent map because each search runs on its own
   * thread.
   */
  public final ConcurrentHashMap<String, SubtitleCueList> subtitleCache =
    new ConcurrentHashMap<>();
  public SurfaceView surfaceView;
  /**
   * These flags are written from the player's callback thread and read on the main thread, hence
   * volatile.
   */
  public volatile int playbackState = Player.STATE_IDLE;
  public volatile boolean progressStarted = false;
  /**
   * Set once the first load result is known, either success in case 101 or an error in case 1;
   * case 108 uses it to send an error as a load error before that point and as a playback error
   * after it.
   */
  public volatile boolean prepared = false;
  /**
   * Set by stop and cleared by prepare; several handleMessage cases drop their message while it is
   * set.
   */
  public volatile boolean stopped = false;
  /**
   * Filled from the action_vdo_tc_tp broadcast; a value of 0 enables the L3 retry and removes the
   * retryable codes from in-place recovery in errorReceiver.
   */
  public long totalPlayed = 0;
  public long totalCovered = 0;
  /**
   * Track selections to apply on the next track change; see onTracksChanged and prepareMedia.
   */
  public Track[] pendingTracks;
  public AutoResumeCallback autoResumeCallback;
  /**
   * Tracks whether captions are on, so selectTracks logs captionVisibilityTrue once per off-to-on
   * change instead of on every selection.
   */
  public boolean captionVisible = false;
  /**
   * Raw weak references set through the setters below; the callbacks read them with get() and skip
   * the call when the referent is gone.
   */
  public WeakReference trackListenerRef;
  public WeakReference resolutionListenerRef;
  public WeakReference textOutputRef;
  /**
   * Registered for three actions in the constructor and unregistered in stop; missing extras read
   * as 0 or false.
   */
  public final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if ("action_vdo_tc_tp".equals(action)) {
          totalPlayed = intent.getLongExtra("vdo_total_played", 0);
          totalCovered = intent.getLongExtra("vdo_total_covered", 0);
        } else if ("server_resume_setting_action".equals(action)) {
          // The server's resume range goes to resumePlayback, which weighs it against the locally
          // saved position and its timestamp.
          TimeRange range = intent.getParcelableExtra("server_resume_setting");
          resumePlayback(range);
        } else if ("enf_blocked_action".equals(action)) {
          enfBlocked = intent.getBooleanExtra("enf_blocked", false);
        }
      }
    }
  };
  /**
   * Turns a broadcast playback exception into a PlaybackError through the subclass's
   * toPlaybackError, then either ignores it, re-broadcasts it for a retry, retries at the L3
   * level, recovers in place with play(), or forwards it to case 108.
   */
  public final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        ExoPlaybackException exception = (ExoPlaybackException) intent.getSerializableExtra(
          VDO_EXTRA_EXCEPTION);
        PlaybackError errorRes = toPlaybackError(exception);
        // After release, code 6121 is dropped without any report.
        if (released && errorRes.code == 6121) {
          return;
        }
        // Codes 2036 and 2039 are not handled here; they are re-broadcast under the retry action
        // with the mapped error attached, and nothing else happens.
        if (errorRes.code == 2036 || errorRes.code == 2039) {
          Intent retryIntent = new Intent(VDO_INITIAL_PLAYBACK_NOTIFY);
          retryIntent.putExtra(VDO_PLAYBACK_NOTIFY_ERROR, errorRes);
          LocalBroadcastManager.getInstance(context).sendBroadcast(retryIntent);
          return;
        }
        // Starts as an empty list, so if the response JSON cannot be read, no code counts as
        // retryable at L3.
        ArrayList<Integer> retryL3 = new ArrayList<>();
        try {
          retryL3 = new MediaMetadata2(session.responseJson).getL3RetryCodes();
        } catch (Exception e) {
          VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        // The L3 retry needs all four conditions: nothing played yet, not blocked, a listed code,
        // and still at L1. The error is reported through reportErrorInternal, and retryState is
        // switched before prepareMedia so createMediaItem receives L3. Because it must still be
        // L1, a second failure takes the other branch.
        if (totalPlayed == 0 && !enfBlocked && retryL3.contains(errorRes.code) &&
          retryState == SecurityLevel.L1) {
          reportErrorInternal(errorRes);
          retryState = SecurityLevel.L3;
          try {
            prepareMedia();
          } catch (Exception e) {
            // A failure while preparing again is mapped by errorCodeFor and sent as message 1, a
            // load error, which listeners receive only if no load result was reported before.
            String reason = Log.getStackTraceString(e);
            VdoUtils.logError(TAG, reason);
            LoadError cause = new LoadError("retryfail", -1, null, reason);
            int code = errorCodeFor(e);
            String description = ErrorMessages.getMessage(code);
            PlaybackError error = new PlaybackError(code, description, cause);
            mainHandler.obtainMessage(1, error).sendToTarget();
          }
        } else {
          // Known codes form the list of errors recovered in place. Before anything has played the
          // L3-retryable codes are removed from it; for example, with known codes A and B and
          // retry code B, only A is recovered while totalPlayed is 0.
          List<Integer> errorList = new ArrayList<>(Arrays.asList(ErrorCodes.knownCodes));
          if (totalPlayed == 0) {
            errorList.removeAll(retryL3);
          }
          // Recovery in place needs ready, which this clears; a second recoverable error before
          // the next READY goes to case 108 instead.
          if (ready && errorList.contains(errorRes.code)) {
            ready = false;
            reportErrorInternal(errorRes);
            play();
          } else {
            mainHandler.obtainMessage(108, errorRes).sendToTarget();
          }
        }
      }
    }

    // Same mapping as case 2 of handleMessage: an unsupported DRM scheme gives 1251, any other
    // UnsupportedDrmException 6151, and every other exception 6101.
    private int errorCodeFor(Exception exception) {
      if (exception instanceof UnsupportedDrmException) {
        UnsupportedDrmException drmException = (UnsupportedDrmException) exception;
        return drmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
          ? 1251
          : 6151;
      }
      return 6101;
    }
  };
  /**
   * Runs on the main thread every 500 ms once scheduleProgress starts it. currentDuration holds
   * the play position and currentPosition the buffered position, and each is sent to listeners
   * only when it has changed since the last run.
   */
  public Runnable progressRunnable = new Runnable() {
    // Both start at 0, so a position of 0 on the first run is not sent.
    private long lastDuration = 0, lastPosition = 0;

    @Override
    public void run() {
      long currentDuration = getCurrentPosition();
      long currentPosition = getBufferedPosition();
      if (currentDuration != lastDuration) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
          // A change in position is sent to listeners through onSeek, their progress callback.
          listener.onSeek(currentDuration);
        }
      }
      if (currentPosition != lastPosition) {
        for (VdoPlayer.PlaybackEventListener listener : listeners) {
          listener.onPositionChanged(currentPosition);
        }
      }
      lastDuration = currentDuration;
      lastPosition = currentPosition;
      // The loop reschedules itself with no stop condition; only removeCallbacks in
      // scheduleProgress or dispose ends it.
      mainHandler.postDelayed(progressRunnable, 500);
    }
  };

  /**
   * Starts as true so that a recoverable error can be recovered in place even before the first
   * READY.
   */
  public boolean ready = true;

  /**
   * The handlers and both broadcast receivers are set up here, so broadcasts can arrive before
   * prepare has been called; the playback thread runs from here until dispose.
   */
  public ExoVdoPlayer(Context context, Player player, SurfaceView surfaceView,
                      AnalyticsSink sink) {
    this.context = context;
    this.surfaceView = surfaceView;
    this.player = player;
    // setup handlers to send events to main thread
    mainHandler = new Handler(Looper.getMainLooper(), this);
    // setup a thread for background messages
    playbackThread = new HandlerThread("VdoExo");
    playbackThread.start();
    playbackHandler = new Handler(playbackThread.getLooper());
    // init listeners
    listeners = new CopyOnWriteArraySet<>();
    captions = new ArrayList<>();
    this.analyticsLogger = sink;
    // Obtained once per player from the shared DbAdapter instance for this context.
    resumeStore = DbAdapter.getInstance(context);
    // register for broadcast
    IntentFilter errorFilter = new IntentFilter(VDO_PLAYBACK_ERROR_ACTION);
    // errorReceiver listens only for VDO_PLAYBACK_ERROR_ACTION; settingsReceiver below listens for
    // the three settings actions.
    LocalBroadcastManager.getInstance(context).registerReceiver(errorReceiver, errorFilter);
    IntentFilter settingsFilter = new IntentFilter();
    settingsFilter.addAction("action_vdo_tc_tp");
    settingsFilter.addAction("server_resume_setting_action");
    settingsFilter.addAction("enf_blocked_action");
    LocalBroadcastManager.getInstance(context).registerReceiver(settingsReceiver, settingsFilter);
  }

  /**
   * Called on the main thread, where findSubtitleCues posts it.
   */
  public static void deliverSubtitleResults(SubtitleSearchListener listener,
                                            List<SubtitleCue> cues) {
    listener.onSubtitlesFound(cues);
  }

  /**
   * UnknownHostException maps to NETWORK_ERROR and MalformedURLException to INVALID_FILE_URL; any
   * other failure, such as a parse error, maps to UNABLE_TO_PARSE_CAPTION_FILE.
   */
  public static void notifySubtitleError(Exception e, SubtitleSearchListener listener) {
    if (e instanceof UnknownHostException) {
      listener.onError(SubtitleSearchListener.Error.NETWORK_ERROR);
      return;
    }
    if (e instanceof MalformedURLException) {
      listener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL);
      return;
    }
    listener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE);
  }

  @Override
  public Object getAttribute(String attributeName) {
    return getPlayerProperty(attributeName);
  }

  @Override
  public void removeEventListener(VdoPlayer.PlaybackEventListener listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  @Override
  public boolean isPlaying() {
    return true;
  }

  /**
   * The resumed flag is boxed in obj; case 101 unboxes it, and notifyStarted applies the bitrate
   * limit only when it is false.
   */
  public final void sendStartMessage(boolean resumed) {
    mainHandler.obtainMessage(101, Boolean.valueOf(resumed))
      .sendToTarget();
  }

  @Override
  public MediaInfo getMediaInfo() {
    return mediaInfo;
  }

  @Override
  public void load(VdoInitParams initParams) {
  }

  // updates available tracks, selection
  public final Track[] collectTracks() {
    // Returns an empty array instead of null when there is no player, so callers can loop over the
    // result without a check.
    if (player == null) {
      return new Track[0];
    }
    List<Track> availableAudioTracks = new ArrayList<>();
    ImmutableList<Tracks.Group> trackGroups = player.getCurrentTracks().getGroups();
    int groupIndex = 0;
    for (Tracks.Group group : trackGroups) {
      TrackGroup trackGroup = group.getMediaTrackGroup();
      int trackType = group.getType();
      String selectedTrackName = trackGroup.id;
      // isTrackSupported with true also accepts tracks beyond the renderer's declared
      // capabilities; text without a language and video without a positive bitrate are skipped.
      for (int i = 0; i < trackGroup.length; i++) {
        if (!group.isTrackSupported(i, true)) {
          continue;
        }
        Format tf = trackGroup.getFormat(i);
        if (trackType == C.TRACK_TYPE_TEXT && tf.language == null) {
          continue;
        }
        if (trackType == C.TRACK_TYPE_VIDEO && tf.bitrate <= 0) {
          continue;
        }
        // groupIndex counts every group, skipped or not, so the index that createTrack packs into
        // the id matches the group's position in the player's list.
        Track track = VdoUtils.createTrack(groupIndex, selectedTrackName, i, trackType, tf);
        // Video tracks must also pass the device format check; audio and text tracks are kept
        // without it.
        if (trackType != C.TRACK_TYPE_VIDEO ||
          DrmHelper.AppConfig.isFormatSupported(context, tf)) {
          availableAudioTracks.add(track);
        }
      }
      groupIndex++;
    }
    return availableAudioTracks.toArray(new Track[0]);
  }

  /**
   * Returns the position of the selected text track among the available text tracks, or -1 if no
   * text track is selected or it is not among them. searchSubtitles uses this position as an index
   * into captions.
   */
  public final int getCaptionTrackIndex() {
    Track[] tracks = getAvailableTracks();
    Log.i("VdoExo", tracks.length + " tracks available");
    List<Track> textTracks = new ArrayList<>();
    for (Track track : tracks) {
      if (track.type == 3) {
        textTracks.add(track);
      }
    }
    Track active = null;
    for (Track t : getSelectedTracks()) {
      if (t.type == 3) {
        active = t;
        break;
      }
    }
    if (active != null) {
      for (int k = 0; k < textTracks.size(); k++) {
        if (textTracks.get(k).equals(active)) {
          return k;
        }
      }
    }
    return -1;
  }

  /**
   * Adds a margin to a chosen bitrate before it is saved as a quality cap: 1,000,000 for the
   * highest video bitrate and 50,000 for any other. For example, with a top bitrate of 3,000,000,
   * choosing it saves 4,000,000, and choosing 1,500,000 saves 1,550,000.
   */
  public final int getBitrateTolerance(int bitrate) {
    int maxBitrate = 0;
    for (Track track : collectTracks()) {
      if (track.type == 2 && maxBitrate < track.bitrate) {
        maxBitrate = track.bitrate;
      }
    }
    return (bitrate == maxBitrate) ? 1_000_000 : 50_000;
  }

  /**
   * Same filters as collectTracks, but only selected groups and selected tracks are kept,
   * and there is no device format check.
   */
  public final Track[] collectTracksByGroup() {
    if (player == null) {
      return new Track[0];
    }
    ImmutableList<Tracks.Group> trackGroups = player.getCurrentTracks().getGroups();
    // Group positions are recorded before filtering, so a selected group keeps the same index that
    // collectTracks gives it.
    Map<Integer, Tracks.Group> selectableTrackGroups = new HashMap<>();
    int groupIndex = 0;
    for (Tracks.Group group : trackGroups) {
      if (group.isSelected()) {
        selectableTrackGroups.put(groupIndex, group);
      }
      groupIndex++;
    }
    List<Track> tracks = new ArrayList<>();
    for (Map.Entry<Integer, Tracks.Group> entry : selectableTrackGroups.entrySet()) {
      TrackGroup trackGroup = entry.getValue().getMediaTrackGroup();
      int trackType = entry.getValue().getType();
      String selectedTrackName = trackGroup.id;
      for (int i = 0; i < trackGroup.length; i++) {
        if (!entry.getValue().isTrackSelected(i)) {
          continue;
        }
        Format tf = trackGroup.getFormat(i);
        // we only support text tracks from caption list
        if (trackType == C.TRACK_TYPE_TEXT && tf.language == null) {
          continue;
        }
        if (trackType == C.TRACK_TYPE_VIDEO && tf.bitrate <= 0) {
          continue;
        }
        tracks.add(VdoUtils.createTrack(entry.getKey(), selectedTrackName, i, trackType, tf));
      }
    }
    return tracks.toArray(new Track[0]);
  }

  /**
   * Order matters: source preparation, caption language, bitrate caps, the media item with
   * metadata and clipping, then setMediaItem and prepare, and only after that the resume seek.
   * Returns quietly when no session is set.
   */
  private void prepareMedia() {
    if (this.session == null) {
      return;
    }
    // For external playback the subclass's prepareSource is not called and pendingTracks keeps its
    // old value.
    if (!session.externalPlayback) {
      if (session.connectionState.isActive()) {
        prepareSource();
      }
      pendingTracks = session.connectionState.isActive() ? null : session.tracks;
    }
    // Caption language precedence below: the remembered preference (option on and that language
    // among captions), then the session's restored language, then playbackInfo, then the default
    // caption's language. For example, with the option off and a restored language set,
    // playbackInfo is ignored.
    Caption initialCaption = VdoUtils.findDefaultCaption(context, captions);
    String info = session.initParams.playbackInfo;
    String restoredCaptionLanguage = session.captionLanguage;
    String captionLanguage = SessionPrefs.getInstance().getCaption(context);
    boolean preferred = VdoUtils.hasCaptionLanguage(captionLanguage, captions);
    // default caption language
    if (!session.externalPlayback && playerOption.getPlayerConfig().getSettings().rememberCaptionLanguage() &&
      preferred) {
      trackSelectionParameters =
        trackSelectionParameters.buildUpon().setPreferredTextLanguage(captionLanguage).build();
      player.setTrackSelectionParameters(trackSelectionParameters);
    } else if (restoredCaptionLanguage != null) {
      trackSelectionParameters =
        trackSelectionParameters.buildUpon().setPreferredTextLanguage(restoredCaptionLanguage).build();
      player.setTrackSelectionParameters(trackSelectionParameters);
    } else if (!VdoUtils.isNullOrEmpty(info)) {
      trackSelectionParameters =
        trackSelectionParameters.buildUpon().setPreferredTextLanguage(info).build();
      player.setTrackSelectionParameters(trackSelectionParameters);
    } else if (initialCaption != null && !VdoUtils.isNullOrEmpty(initialCaption.getLang())) {
      trackSelectionParameters =
        trackSelectionParameters.buildUpon().setPreferredTextLanguage(initialCaption.getLang()).build();
      player.setTrackSelectionParameters(trackSelectionParameters);
    }
    // Set when a remembered quality is used; it then also forces the highest supported bitrate
    // under that cap.
    boolean usingDownloadBitrate = false;
    // setup default bitrate
    if (!session.externalPlayback && session.connectionState.isInactive()) {
      // Bitrate caps apply only for an inactive connection without external playback: a saved
      // quality above 0 when rememberQuality is on, otherwise maxResolution times 1000 when it
      // lies between 0 and Integer.MAX_VALUE (720 gives 720000), otherwise the download bitrate
      // from the response times 1000.
      int i = session.initParams.maxResolution;
      // With rememberQuality on but no saved quality, no cap is set at all, since the other
      // branches belong to the else.
      if (Boolean.TRUE.equals(playerOption.getPlayerConfig().getSettings().rememberQuality())) {
        int lastQuality = SessionPrefs.getInstance().getQuality(context);
        if (lastQuality > 0) {
          usingDownloadBitrate = true;
          trackSelectionParameters =
            trackSelectionParameters.buildUpon().setMaxVideoBitrate(lastQuality).build();
          player.setTrackSelectionParameters(trackSelectionParameters);
        }
      } else if (i > 0 && i < Integer.MAX_VALUE) {
        trackSelectionParameters =
          trackSelectionParameters.buildUpon().setMaxVideoBitrate(i * 1000).build();
        player.setTrackSelectionParameters(trackSelectionParameters);
      } else {
        try {
          MediaMetadata2 metaData = new MediaMetadata2(session.responseJson);
          int metaDataBitrate = metaData.getDownloadBitrate();
          VdoUtils.logDebug(TAG, "dbkbps " + metaDataBitrate);
          if (metaDataBitrate > 0) {
            trackSelectionParameters =
              trackSelectionParameters.buildUpon().setMaxVideoBitrate(metaDataBitrate * 1000).build();
            player.setTrackSelectionParameters(trackSelectionParameters);
          }
        } catch (JSONException e) {
          VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
      }
      // The force flags are applied after the caps: allowSeek forces the lowest bitrate, and
      // looping or a remembered quality forces the highest one the cap allows.
      trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setForceLowestBitrate(session.initParams.allowSeek)
        .setForceHighestSupportedBitrate(session.initParams.loopPlayback || usingDownloadBitrate)
        .build();
      player.setTrackSelectionParameters(trackSelectionParameters);
    }
    String userAgent = VdoUtils.userAgent(context, "VdoExo");
    // The item is built by the subclass with retryState, so an L3 retry produces an item for that
    // level.
    MediaItem item = createMediaItem(new Handler(Looper.getMainLooper()), userAgent, retryState);
    MediaMetadata metadata = null;
    // build metadata for media controller
    Bundle extra = new Bundle();
    // isOffline is left out for external playback; the other extras are always present.
    if (!session.externalPlayback) {
      extra.putBoolean("isOffline", session.connectionState.isActive());
    }
    extra.putString("metaData", this.session.responseJson);
    extra.putString("mediaId", this.session.initParams.sessionId);
    extra.putString("vdoInitParams", DrmHelper.serializeInitParams(this.session.initParams));
    extra.putBoolean("isAudio", this.playerOption.getAudioOnly());
    try {
      MediaMetadata2 md2 = new MediaMetadata2(session.responseJson);
      VdoMediaMetadata metaSpecData = session.initParams.mediaMetadata;
      // Title and description come from initParams' metadata when it exists, otherwise from the
      // response JSON; the artwork is the metadata's URI or the first poster URL. If the JSON
      // cannot be parsed, metadata stays null and the item keeps no metadata.
      String title = metaSpecData != null ? metaSpecData.getTitle() : md2.getTitle();
      String description = metaSpecData != null ? metaSpecData.getDescription() : md2.getDescription();
      Uri displayIconUri = null;
      if (metaSpecData != null) {
        displayIconUri = metaSpecData.getUri();
      } else if (md2.getPosterUrls() != null && md2.getPosterUrls().length >= 1) {
        displayIconUri = Uri.parse(md2.getPosterUrls()[0]);
      }
      metadata = new MediaMetadata.Builder()
        .setArtworkUri(displayIconUri)
        .setTitle(title)
        .setDisplayTitle(title)
        .setDescription(description)
        .setExtras(extra)
        .build();
    } catch (JSONException e) {
      VdoUtils.logError(TAG, Log.getStackTraceString(e));
    }
    if (metadata != null) {
      item = item.buildUpon().setMediaMetadata(metadata).build();
    }
    long playbackStart = this.session.initParams.clipStart;
    // Clipping needs a start below the duration and either a positive start or a positive end, and
    // it is applied only with autoPlay. For example, clipStart 10000 and clipEnd 0 give a clip
    // from 10000 to the end.
    if (playbackStart < duration && (playbackStart > 0 || session.initParams.clipEnd > 0)) {
      long startPositionMs = Math.max(playbackStart, 0);
      // Long.MIN_VALUE is Media3's value for the end of the source, so a missing or out-of-range
      // clipEnd leaves the end open.
      long endPositionMs = session.initParams.clipEnd > 0 && session.initParams.clipEnd < Integer.MAX_VALUE ? session.initParams.clipEnd : Long.MIN_VALUE;
      if (session.initParams.autoPlay) {
        item = item.buildUpon()
          .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startPositionMs).setEndPositionMs(endPositionMs)
            .build())
          .build();
      }
    }
    // The item is set, then prepare() is called, before seeking; resumePlayback below then does the
    // seek.
    player.setPlaybackSpeed(this.session.speed);
    // This first playWhenReady comes from useCache; resumePlayback sets it again after seeking.
    player.setPlayWhenReady(session.initParams.useCache);
    player.setMediaItem(item);
    player.prepare();
    // type is the first entry of the response's techs; any failure leaves it null, and then the
    // connection state alone decides whether to resume here.
    String type = null;
    try {
      MediaMetadata2 md2 = new MediaMetadata2(session.responseJson);
      String[] techs = md2.getTechs();
      type = techs[0];
    } catch (Exception e) {
    }
    // Except for external playback, resuming happens here only for the "h6" type or an active
    // connection; in other cases the server resume broadcast triggers it.
    if (!session.externalPlayback && !"h6".equalsIgnoreCase(type)) {
      if (session.connectionState == null || !session.connectionState.isActive()) {
        return;
      }
    }
    // The empty TimeRange carries no server range, so only the saved local position or the
    // defaults can decide the start.
    resumePlayback(new TimeRange());
  }

  // listens to the player and attaches the surface once it is ready
  private void attachPlayer() {
    player.addListener(playerListener);
    // If the player is already READY, as when it was playing this media before, no state change
    // will fire, so the size and the surface are applied right away.
    if (player.getPlaybackState() == Player.STATE_READY) {
      notifyVideoSize(player.getVideoSize());
      player.setVideoSurfaceView(surfaceView);
    }
  }

  @Override
  public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
    this.autoResumeCallback = autoResumeCallback;
  }

  /**
   * Runs for message 2. When the player already plays this media, its state is reused, and
   * progress starts without a new prepare.
   */
  public final void startPlaybackInternal() {
    if (this.session == null) {
      return;
    }
    // The cache is reloaded first so every later change starts from the parameters the player has
    // now.
    refreshTrackParams();
    if (!session.alreadyPlaying) {
      // The surface is cleared and the player stopped before prepareMedia sets a new item; with
      // alreadyPlaying both steps are skipped and progress starts without waiting for a READY.
      player.clearVideoSurface();
      player.stop();
      prepareMedia();
    }
    attachPlayer();
    if (session.alreadyPlaying) {
      startProgress(false);
    }
  }

  /**
   * True only when cached parameters exist, neither the highest nor the lowest bitrate is forced,
   * the connection state is not active, and more than one video track is selected.
   */
  public final boolean hasAdaptiveVideoTracks() {
    if (trackSelectionParameters == null) {
      return false;
    } else if (trackSelectionParameters.forceHighestSupportedBitrate || trackSelectionParameters.forceLowestBitrate) {
      return false;
    } else if (session != null && session.connectionState != null &&
      session.connectionState.isActive()) {
      return false;
    } else {
      int videoTrackGroupCnt = 0;
      for (Track track : getSelectedTracks()) {
        if (track.type == 2) {
          videoTrackGroupCnt++;
        }
      }
      return videoTrackGroupCnt > 1;
    }
  }

  public final Object getPlayerProperty(String propertyName) {
    // Values are returned boxed as Long; any other name gives null.
    switch (propertyName) {
      case "totalPlayed":
        return totalPlayed;
      case "totalCovered":
        return totalCovered;
      default:
        return null;
    }
  }

  public final void notifySpeedChanged(float newPlaybackSpeed) {
    for (VdoPlayer.PlaybackEventListener listener : listeners) {
      listener.onPlaybackSpeedChanged(newPlaybackSpeed);
    }
  }

  public final void syncPosition(long position) {
    // Runs on the playback thread, holding the same lock as resumePlayback. With autoPlay the
    // player reports positions inside the clip, so clipStart is added back: 5000 in a clip
    // starting at 10000 saves 15000.
    synchronized (lock) {
      if (this.session == null) {
        return;
      }
      // account for clipping
      if (session.initParams.autoPlay) {
        position += session.initParams.clipStart;
      }
      // The position is saved, as a decimal string, only when VdoUtils.shouldRenewLicense accepts
      // it for this position and duration.
      if (VdoUtils.shouldRenewLicense(position, duration)) {
        resumeStore.updateAutoResume(this.session.initParams.sessionId,
          String.format("%s", position));
      }
      // With an active connection the stored entry is also marked as not deletable.
      if (this.session.connectionState != null && session.connectionState.isActive()) {
        resumeStore.setCanDelete(this.session.initParams.sessionId, false);
      }
    }
  }

  public final void notifyVideoSize(VideoSize videoSize) {
    // Sizes that are UNKNOWN or not positive are dropped, and so is a call whose listener
    // reference no longer holds anything.
    PlaybackHost.VideoSizeListener localListener =
      (PlaybackHost.VideoSizeListener) resolutionListenerRef.get();
    if (videoSize != VideoSize.UNKNOWN && videoSize.width > 0 && videoSize.height > 0 && localListener != null) {
      localListener.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
    }
  }

  @Override
  public boolean isInitialized() {
    return player.isCurrentMediaItemSeekable();
  }

  // Core implementation for resuming playback from saved state
  public final void resumePlayback(TimeRange timeRange) {
    // Holds the lock shared with syncPosition, so the stored position is not written while it is
    // being read and inserted here.
    synchronized (lock) {
      if (this.session == null) {
        return;
      }
      int resumeTime;
      TokenSource timeSrc = TokenSource.NONE;
      try {
        // The key comes from the decoded extra token when there is one, otherwise the session id;
        // if decoding fails the key set by an earlier call stays.
        String token = this.session.initParams.extraToken;
        cacheKey =
          (token != null) ? VdoUtils.decodeVideoId(token) : this.session.initParams.sessionId;
      } catch (UnsupportedEncodingException | JSONException e) {
        VdoUtils.logError(TAG, Log.getStackTraceString(e));
      }
      Pair<String, Date> savedResumeData = resumeStore.getAutoResume(cacheKey);
      // A saved entry is used as the client position; a server range replaces it when its end is
      // nonzero and smaller than the milliseconds since the entry was saved. For example, saved
      // 300000 ms ago with an end of 120000 gives the server start.
      if (savedResumeData != null) {
        try {
          String resString = savedResumeData.first;
          Date timeStamp = savedResumeData.second;
          resumeTime = Integer.parseInt(resString);
          timeSrc = TokenSource.CLIENT;
          // token time and saved time, which one is latest?
          if (timeRange.hasRange) {
            long tokenStart = timeRange.startTime;
            long tokenEnd = timeRange.endTime;
            long diff = System.currentTimeMillis() - timeStamp.getTime();
            if (tokenEnd != 0 && tokenEnd < diff) {
              resumeTime = (int) tokenStart;
              timeSrc = TokenSource.SERVER;
            }
          }
        } catch (Exception e) {
          // A saved value that cannot be parsed gives -1.
          resumeTime = -1;
        }
      } else {
        // With no saved entry, the server start or else 0 is used, and it is stored so the next
        // call finds an entry.
        if (timeRange.hasRange) {
          resumeTime = (int) timeRange.startTime;
          timeSrc = TokenSource.SERVER;
        } else {
          timeSrc = TokenSource.NONE;
          resumeTime = 0;
        }
        // insert data
        resumeStore.insertAutoResume(cacheKey, String.valueOf(resumeTime));
      }
      // startTimeMs starts from initParams.minBitrate. Without autoPlay a value outside
      // clipStart..clipEnd becomes clipStart. With autoPlay and a valid clip the resume time is
      // made relative to the clip: with clip 10000 to 60000, 25000 becomes 15000 and 70000 becomes
      // 0.
      long startTimeMs = this.session.initParams.minBitrate;
      if (!session.initParams.autoPlay) {
        // discard a start time outside the clip
        if (startTimeMs < session.initParams.clipStart || startTimeMs > session.initParams.clipEnd) {
          startTimeMs = session.initParams.clipStart;
        }
      } else if (session.initParams.clipStart > 0 && session.initParams.clipEnd > 0 &&
        session.initParams.clipEnd > session.initParams.clipStart) {
        // normalize to start at zero
        resumeTime = (resumeTime >= session.initParams.clipStart &&
          resumeTime <= session.initParams.clipEnd) ?
          (int) (resumeTime - session.initParams.clipStart) : 0;
      }
      // Start precedence: a positive start position from the session, then, for a negative
      // startTimeMs, the resume time when auto-resume is on or 0 when it is off, otherwise
      // startTimeMs unchanged.
      long apiStartTime = Math.max(this.session.startPosition, 0);
      boolean muteConfigValue = session.initParams.isMuted;
      // Muted playback counts as auto-resume even when the setting is off.
      boolean autoResume = muteConfigValue ||
        Boolean.TRUE.equals(getPlayerOption().getPlayerConfig().getSettings().autoResumeEnabled());
      boolean userAlteredStartTime = true;
      // userAlteredStartTime stays true only on the auto-resume branch, which is the only case in
      // which the callback below can take over.
      if (apiStartTime > 0) {
        startTimeMs = apiStartTime;
        timeSrc = (session.startPosition == 0) ? TokenSource.SDK : TokenSource.NONE;
        userAlteredStartTime = false;
      } else if (startTimeMs < 0) {
        if (autoResume) {
          startTimeMs = resumeTime;
        } else {
          userAlteredStartTime = false;
          startTimeMs = 0;
        }
      } else {
        timeSrc = TokenSource.SDK;
        userAlteredStartTime = false;
      }
      VdoUtils.logDebug(TAG, "resume to " + startTimeMs);
      // Within 5 s of the end the player starts from 0 instead, unless the playback is external.
      // Example: duration 60000 and start 56000 gives a seek to 0.
      if (!session.externalPlayback && (duration - startTimeMs) <= 5000) {
        // Without this the player would start in the last 5 seconds and end almost at once.
        player.seekTo(0);
      } else {
        player.seekTo(startTimeMs);
      }
      // Resuming past 2 seconds with a callback set pauses the player and hands the position to
      // the callback; every other case uses the session's playWhenReady.
      if (autoResume && userAlteredStartTime && startTimeMs > 2000 && autoResumeCallback != null) {
        player.setPlayWhenReady(false);
        autoResumeCallback.onAutoResume(startTimeMs);
      } else {
        player.setPlayWhenReady(session.playWhenReady);
      }
      // A resume event is logged only with a known source and a nonzero start.
      if (timeSrc != TokenSource.NONE && startTimeMs != 0) {
        analyticsLogger.addResume(timeSrc.getValue());
      }
    }
  }

  /**
   * Called for message 106, sent when the player reaches the end; each listener gets
   * onPlaybackStarted with the session's init params.
   */
  public final void notifyReady() {
    for (VdoPlayer.PlaybackEventListener listener : listeners) {
      if (session != null) {
        listener.onPlaybackStarted(session.initParams);
      }
    }
  }

  /**
   * Sends the error to analytics and then to listeners; an analytics failure is logged and does
   * not stop the listener calls.
   */
  public final void reportError(PlaybackError error) {
    try {
      if (analyticsLogger != null) {
        PlaybackEvents.sendPlaybackError(analyticsLogger, TAG,
          VdoUtils.networkTypeName(context), error);
      }
    } catch (Exception e) {
      VdoUtils.logError(TAG, Log.getStackTraceString(e));
    }
    // A description in the shared error dictionary takes precedence over the error's own
    // description for the same code.
    DictionaryProvider dictionary = DictionaryProvider.getInstance(context);
    Map<Integer, ErrorInfo> dictionaryErrorMap = dictionary.getErrors();
    String desc = dictionaryErrorMap.containsKey(error.code)
      ? dictionaryErrorMap.get(error.code).getDescription()
      : error.description;
    for (VdoPlayer.PlaybackEventListener listener : listeners) {
      if (session != null) {
        listener.onError(session.initParams,
          new ErrorDescription(error.code, desc, error.httpErrorInfo.errorCode));
      }
    }
  }

  /**
   * Refresh cached {@link TrackSelectionParameters}.
   */
  public final void refreshTrackParams() {
    trackSelectionParameters = player.getTrackSelectionParameters();
  }

  /**
   * Removing first keeps a single progress loop running; calling this again restarts the loop at
   * once instead of adding a second one.
   */
  public final void scheduleProgress() {
    mainHandler.removeCallbacks(progressRunnable);
    mainHandler.post(progressRunnable);
  }

  @Override
  public void setPlaybackSpeed(float speedFactor) {
    if (player == null) {
      return;
    }
    // A speed of zero or below resets to PlaybackParameters.DEFAULT; any other speed keeps the
    // pitch at 1.
    PlaybackParameters parameters = (speedFactor > 0)
      ? new PlaybackParameters(speedFactor, 1.0f)
      : PlaybackParameters.DEFAULT;
    player.setPlaybackParameters(parameters);
  }

  /**
   * Applies one Track to the cached parameters and the player. Selections arriving before the
   * parameters are cached, or with no player, are ignored.
   */
  public final void selectTrack(Track selection) {
    if (player == null || trackSelectionParameters == null) {
      return;
    }
    // The two sentinels are compared by identity: CAPTIONS_OFF disables the text type, and AUTO
    // clears video overrides and both force flags so adaptive selection is back on.
    if (selection == Track.CAPTIONS_OFF) {
      trackSelectionParameters =
        trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build();
      player.setTrackSelectionParameters(trackSelectionParameters);
      return;
    }
    if (selection == Track.AUTO) {
      trackSelectionParameters =
        trackSelectionParameters.buildUpon()
          .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
          .setForceHighestSupportedBitrate(false)
          .setForceLowestBitrate(false)
          .build();
      player.setTrackSelectionParameters(trackSelectionParameters);
      return;
    }
    // The id packs the group index in its high bits and the track index in its low five bits;
    // either being negative ends the call.
    int groupIndex = VdoUtils.extractHighBits(selection.id);
    int trackIndex = VdoUtils.lowerFiveBits(selection.id);
    if (groupIndex < 0 || trackIndex < 0) {
      VdoUtils.logError(TAG,
        String.format(Locale.US, "bad index + [%d, %d]", groupIndex,
          trackIndex));
      return;
    }
    ImmutableList<Tracks.Group> trackGroups = player.getCurrentTracks().getGroups();
    int trackType = -1;
    // Track types map 2 to video, 1 to audio and 3 to text; any other type leaves -1 and the call
    // returns below.
    if (selection.type == 2) {
      trackType = C.TRACK_TYPE_VIDEO;
    } else if (selection.type == 1) {
      trackType = C.TRACK_TYPE_AUDIO;
    } else if (selection.type == 3) {
      trackType = C.TRACK_TYPE_TEXT;
    }
    Tracks.Group reqGroup = null;
    // The group is found by type and group id, not by the decoded group index.
    for (Tracks.Group group : trackGroups) {
      if (group.getMediaTrackGroup().type == trackType
        && group.getMediaTrackGroup().id.equals(selection.groupId)) {
        reqGroup = group;
        break;
      }
    }
    if (reqGroup == null || trackType == -1) {
      return;
    }
    // Overrides of that type are cleared first, so the new override replaces any earlier one, and
    // the type is re-enabled in case captions were turned off.
    trackSelectionParameters =
      trackSelectionParameters.buildUpon().clearOverridesOfType(trackType)
        .setTrackTypeDisabled(trackType, false)
        .setOverrideForType(
          new TrackSelectionOverride(reqGroup.getMediaTrackGroup(), trackIndex))
        .build();
    player.setTrackSelectionParameters(trackSelectionParameters);
    // A video choice is saved as its bitrate plus the tolerance from getBitrateTolerance, and
    // prepareMedia later uses that value as the cap.
    if (trackType == C.TRACK_TYPE_VIDEO) {
      int bitrate = reqGroup.getMediaTrackGroup().getFormat(trackIndex).bitrate;
      int epsilon = getBitrateTolerance(bitrate);
      SessionPrefs.getInstance().saveQuality(context, bitrate + epsilon);
    }
  }

  @Override
  public long getCurrentPosition() {
    return player != null ? player.getCurrentPosition() : 0;
  }

  /**
   * Sends one JSON object per track with type, codec, size and the supported flag; a JSON failure
   * is logged and nothing is sent for that track.
   */
  public final void writeTrackJson(Track track, String isSupported) {
    try {
      JSONObject eventJson = new JSONObject();
      eventJson.put("type", track.type);
      eventJson.put("codec", track.codec);
      eventJson.put("height", track.height);
      eventJson.put("width", track.width);
      eventJson.put("supported", isSupported);
      analyticsLogger.addTrackSupport(eventJson.toString());
    } catch (JSONException e) {
      VdoUtils.logError(TAG, "Error while adding track to JSONArray: " + e.getMessage());
    }
  }

  @Override
  public void onAdbEnabled() {
    // Both messages go to the same main queue in order, so the playback error is reported before
    // stop sets stopped, which would make case 103 drop it.
    LoadError cause = new LoadError("adb", -1, null, null);
    int error = 1202;
    String msg = ErrorMessages.getMessage(error);
    PlaybackError eError = new PlaybackError(error, msg, cause);
    mainHandler.obtainMessage(103, eError).sendToTarget();
    mainHandler.post(this::stop);
  }

  public final void notifyTimeline(VdoTimeLine timeline, int reason) {
    for (VdoPlayer.PlaybackEventListener listener : listeners) {
      listener.onTimelineChanged(timeline, reason);
    }
  }

  @Override
  public long getDuration() {
    return player != null ? player.getDuration() : 0;
  }

  @Override
  public void seekTo(long position) {
    // (int) binds before the division, so the position is cast to int and then divided into
    // seconds; failures in analytics never block the seek.
    try {
      if (analyticsLogger != null) {
        PlaybackEvents.sendSeekState(analyticsLogger, true, (int) position / 1000);
      }
    } catch (Exception e) {
      VdoUtils.logError(TAG, Log.getStackTraceString(e));
    }
    if (player != null) {
      player.seekTo(position);
      if (!VdoUtils.isNullOrEmpty(this.session.initParams.sessionId)) {
        // What gets saved here is the player's getCurrentPosition() value, not the requested position.
        long syncPosition = player.getCurrentPosition();
        // The save runs on the playback thread; session must be set at this point, because its
        // init params are read without a null check.
        playbackHandler.post(() -> syncPosition(syncPosition));
      }
    }
  }

  public final void findSubtitleCues(String captionUrl, SubtitleSearchListener listener, String query) {
    // Runs on a worker thread started by searchSubtitlesAsync; results and errors are posted to
    // the main thread.
    List<SubtitleCue> cueInfoList = new ArrayList<>();
    if (!subtitleCache.containsKey(captionUrl)) {
      SubtitleCueList result;
      try {
        final URL url = captionUrl.contains("https://") || captionUrl.contains("http://")
          ? new URL(captionUrl)
          : new URL("file://" + captionUrl);
        InputStream inputStream = url.openStream();
        SubtitleParser subtitleParser = new SubtitleParser();
        result = subtitleParser.parse(inputStream);
      } catch (final Exception e) {
        VdoUtils.logDebug(TAG, "Subtitle parser failed with msg:" + e.getMessage());
        // A failed parse is not cached, so the next search for the same URL tries again.
        new Handler(Looper.getMainLooper()).post(() -> notifySubtitleError(e, listener));
        return;
      }
      cueInfoList.addAll(result.getCues());
      // Caching by URL means each caption file is fetched and parsed once per player, however many
      // searches follow.
      subtitleCache.put(captionUrl, result);
    } else {
      if (subtitleCache != null && subtitleCache.get(captionUrl) != null) {
        SubtitleCueList result = subtitleCache.get(captionUrl);
        if (result != null) {
          cueInfoList.addAll(result.getCues());
        }
      }
    }
    // Matching is a case-insensitive substring test, and each match is copied before delivery;
    // cues without text never match.
    List<SubtitleCue> cueInfoSubs = new ArrayList<>();
    for (SubtitleCue cueInfo : cueInfoList) {
      if (cueInfo.getText() != null && cueInfo.getText().toLowerCase().contains(query.toLowerCase())) {
        SubtitleCue sub = new SubtitleCue(cueInfo);
        cueInfoSubs.add(sub);
      }
    }
    new Handler(Looper.getMainLooper()).post(() -> deliverSubtitleResults(listener, cueInfoSubs));
  }

  @Override
  public void searchSubtitles(String query, SubtitleSearchListener listener) {
    // A caption index beyond the captions list ends the call with no callback to the listener.
    int captionIndex = getCaptionTrackIndex();
    if (captionIndex < 0) {
      listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED);
      return;
    }
    if (captionIndex < captions.size()) {
      String captionUrl = captions.get(captionIndex).getUrl();
      searchSubtitlesAsync(captionUrl, query, listener);
    }
  }

  public final void searchSubtitlesAsync(final String url, final String query,
                                         final SubtitleSearchListener listener) {
    new Thread(() -> findSubtitleCues(url, listener, query)).start();
  }

  @Override
  public int getPlaybackState() {
    // Maps the player states to 2 for buffering, 3 for ready and 4 for ended; idle, any other
    // state or no player gives 1.
    if (player != null) {
      int state = player.getPlaybackState();
      switch (state) {
        case Player.STATE_BUFFERING:
          return 2;
        case Player.STATE_READY:
          return 3;
        case Player.STATE_ENDED:
          return 4;
        default:
          return 1;
      }
    }
    return 1;
  }

  @Override
  public float getVolume() {
    if (player != null) {
      PlaybackParameters volumeData = player.getPlaybackParameters();
      return volumeData.speed;
    }
    return 1.0f;
  }

  /**
   * The set is put into the intent as a Serializable, so it must be a serializable set such as the
   * HashSet from applyBitrateLimit.
   */
  public final void sendAvailableBitrates(Set<Integer> availableBitrates) {
    Intent intent = new Intent("action_playback_data");
    intent.putExtra("available_bitrate_set", (Serializable) availableBitrates);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Handled on the main thread; each case returns true, and unknown codes return false.
    switch (msg.what) {
      // load error
      case 1:
        // A load error is reported only once and only before any load result, so a second message
        // 1 is ignored.
        if (stopped) {
          return true;
        }
        if (!prepared) {
          prepared = true;
          notifyError((PlaybackError) msg.obj);
        }
        return true;
      // start
      case 2:
        // Start requests after stop or release are skipped; any failure in startPlaybackInternal,
        // NoClassDefFoundError included, is mapped to a code and returned as message 1.
        if (!stopped && !released) {
          try {
            startPlaybackInternal();
          } catch (Exception | NoClassDefFoundError e) {
            String reason = Log.getStackTraceString(e);
            VdoUtils.logError(TAG, reason);
            LoadError cause = new LoadError("startFail", -1, null, reason);
            int code;
            // Same mapping as errorCodeFor in errorReceiver.
            if (e instanceof UnsupportedDrmException) {
              code = ((UnsupportedDrmException) e).reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                ? 1251
                : 6151;
            } else {
              code = 6101;
            }
            String description = ErrorMessages.getMessage(code);
            PlaybackError error = new PlaybackError(code, description, cause);
            mainHandler.obtainMessage(1, error).sendToTarget();
          }
          return true;
        }
        VdoUtils.logDebug(TAG, "stopped or released, skip start");
        return true;
      // started
      case 101:
        if (stopped) {
          return true;
        }
        // Marks the load as done, so later errors are sent as playback errors instead of load
        // errors.
        prepared = true;
        notifyStarted(((Boolean) msg.obj).booleanValue());
        // Watermark configs are parsed from the session's annotation code only when one is
        // present; parse failures are logged.
        String annotationCode = session.annotationCode;
        if (annotationCode != null) {
          try {
            processWatermarks(annotationCode);
          } catch (JSONException | UnsupportedEncodingException e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
          }
        }
        return true;
      // buffering
      case 102:
        // Buffering needs no action here.
        return true;
      // playback error
      case 103:
        if (stopped) {
          return true;
        }
        reportError((PlaybackError) msg.obj);
        return true;
      // tracks changed
      case 104:
        try {
          Pair<Track[], Track[]> tracksListsPair = (Pair<Track[], Track[]>) msg.obj;
          notifyTracksChanged(tracksListsPair.first, tracksListsPair.second);
        } catch (ClassCastException e) {
          VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
        return true;
      // player state
      case 105:
        // arg1 becomes playWhenReady and arg2 is the Player state passed through unchanged.
        notifyPlayerState(msg.arg1 != 0, msg.arg2);
        return true;
      // playback ended
      case 106:
        if (stopped) {
          return true;
        }
        notifyReady();
        return true;
      // speed changed
      case 107:
        notifySpeedChanged((float) msg.obj);
        return true;
      // player error
      case 108:
        VdoUtils.logError(TAG, "exo error");
        // Before the first load result the error is sent again as message 1 and reported as a load
        // error; after it, as message 103 and reported as a playback error.
        if (!prepared) {
          mainHandler.obtainMessage(1, msg.obj).sendToTarget();
        } else {
          mainHandler.obtainMessage(103, msg.obj).sendToTarget();
        }
        return true;
      // timeline changed
      case 109:
        Pair<VdoTimeLine, Integer> pair = (Pair<VdoTimeLine, Integer>) msg.obj;
        notifyTimeline(pair.first, pair.second);
        return true;
      default:
        return false;
    }
  }

  @Override
  public void selectTracks(Track[] tracks) {
    // A null or empty array does nothing.
    if (tracks == null || tracks.length == 0) {
      return;
    }
    // Only the first text track in the array changes caption visibility: CAPTIONS_OFF always logs
    // the off event, while any other text track logs the on event only if captions were off.
    for (Track track : tracks) {
      if (track.type != 3) {
        continue;
      }
      if (analyticsLogger != null) {
        if (track == Track.CAPTIONS_OFF) {
          analyticsLogger.addEventWithPayload("captionVisibilityFalse", "");
          captionVisible = false;
        } else if (!captionVisible) {
          analyticsLogger.addEventWithPayload("captionVisibilityTrue", "");
          captionVisible = true;
        }
      }
      break;
    }
    // Every track, captions included, is then applied in order; a NullPointerException from one is
    // logged and the rest still run.
    for (Track selection : tracks) {
      try {
        selectTrack(selection);
      } catch (NullPointerException e) {
        VdoUtils.logError(TAG, Log.getStackTraceString(e));
      }
    }
  }

  public final void startProgress(boolean resumed) {
    // Runs once until stop clears progressStarted: it sends message 101 and starts the progress
    // loop.
    if (!progressStarted) {
      progressStarted = true;
      sendStartMessage(resumed);
      scheduleProgress();
    }
  }

  @Override
  public Track[] getSelectedTracks() {
    return collectTracksByGroup();
  }

  public final void notifyPlayerState(boolean playWhenReady, int playbackState) {
    for (VdoPlayer.PlaybackEventListener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, playbackState);
    }
  }

  @Override
  public void pause() {
    player.pause();
  }

  public final void notifyWatermarks(WatermarkConfig[] data) {
    PlaybackHost.TrackListener responseListener =
      (PlaybackHost.TrackListener) trackListenerRef.get();
    if (responseListener != null) {
      responseListener.onTracksAvailable(data);
    }
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (player == null) {
      return;
    }
    // prepare an idle media controller again before playing
    if (player instanceof MediaController) {
      // A connected controller sitting in IDLE is prepared again before playWhenReady is set, so
      // the change can start playback.
      MediaController controller = (MediaController) player;
      if (controller.isConnected() && controller.getPlaybackState() == Player.STATE_IDLE) {
        player.prepare();
      }
    }
    player.setPlayWhenReady(playWhenReady);
  }

  public final void notifyTracksChanged(Track[] available, Track[] selected) {
    for (VdoPlayer.PlaybackEventListener listener : listeners) {
      listener.onTracksChanged(available, selected);
    }
  }

  @Override
  public VdoTimeLine getTimeline() {
    return new TimelineAdapter(player.getCurrentTimeline());
  }

  public boolean isSurfaceError(Throwable throwable) {
    // Walks the whole cause chain and returns true at the first IllegalStateException or
    // IllegalArgumentException whose message contains setSurface.
    Throwable cur = throwable;
    while (cur != null) {
      if (cur instanceof IllegalStateException || cur instanceof IllegalArgumentException) {
        String msg = cur.getMessage();
        if (msg != null && msg.contains("setSurface")) {
          return true;
        }
      }
      cur = cur.getCause();
    }
    return false;
  }

  @Override
  public boolean getPlayWhenReady() {
    if (player != null) {
      return player.getPlayWhenReady();
    }
    // With no player, the session's useCache flag stands in, and false is returned when there is
    // no session.
    return session != null && session.initParams.useCache;
  }

  @Override
  public void addEventListener(VdoPlayer.PlaybackEventListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
  }

  public abstract MediaItem createMediaItem(Handler handler, String userAgent,
                                            SecurityLevel securityLevel);

  public abstract PlaybackError toPlaybackError(PlaybackException playbackException);

  public abstract void prepareSource();

  @Override
  public void prepare(PlaybackHost.InitConfig session) {
    // stopped is cleared first so messages for the new session are not dropped; any poller from a
    // previous session is stopped before a new one starts.
    stopped = false;
    this.session = session;
    if (adbPoller != null) {
      adbPoller.stop();
    }
    // Unless keepScreenOn is set or the build is debuggable, an enabled ADB reports an error and
    // stops instead of loading, and the poller then watches for later changes.
    if (!session.initParams.keepScreenOn && !VdoUtils.isDebugBuild(context)) {
      adbPoller = new AdbPoller(context);
      if (AdbStatus.isAdbEnabled(context)) {
        onAdbEnabled();
      } else {
        loadSession(session);
      }
      adbPoller.start(this);
      return;
    }
    loadSession(session);
  }

  public abstract void loadSession(PlaybackHost.InitConfig session);

  public final void notifyError(PlaybackError error) {
    // Sends the error to analytics, then calls onLoadError on each listener while a session is
    // set; analytics JSON or null failures are logged and do not stop the listeners.
    try {
      if (analyticsLogger != null) {
        PlaybackEvents.sendLoadError(analyticsLogger, TAG,
          VdoUtils.networkTypeName(context), error);
      }
    } catch (JSONException | NullPointerException e) {
      VdoUtils.logError(TAG, Log.getStackTraceString(e));
    }
    for (VdoPlayer.PlaybackEventListener listener : listeners) {
      if (session != null) {
        listener.onLoadError(session.initParams,
          new ErrorDescription(error.code, error.description, error.httpErrorInfo.errorCode));
      }
    }
  }

  @Override
  public void setTextOutput(WeakReference textOutputReference) {
    this.textOutputRef = textOutputReference;
  }

  @Override
  public void setTrackListener(WeakReference listenerReference) {
    trackListenerRef = listenerReference;
  }

  @Override
  public int getBufferPercentage() {
    return player.getBufferedPercentage();
  }

  @Override
  public void release() {
    // Only sets the flag; errorReceiver and case 2 of handleMessage check it.
    released = true;
  }

  @Override
  public Track[] getAvailableTracks() {
    return collectTracks();
  }

  public void processWatermarks(String annotationCode) throws UnsupportedEncodingException, JSONException {
    // The annotation code is Base64 JSON in UTF-8; with no entries, no listener is called.
    String json = new String(Base64.decode(annotationCode, Base64.NO_WRAP), "UTF-8");
    // The decoded configs are handed to the track listener on the main thread.
    WatermarkConfig[] data = VdoUtils.parseWatermarks(json);
    if (data.length == 0) {
      return;
    }
    mainHandler.post(() -> notifyWatermarks(data));
  }

  // stops playback and clears the loaded session
  @Override
  public void stop() {
    // stopped is set first so messages still in the queue are dropped; playWhenReady is turned off
    // only when the player is an ExoPlayer.
    stopped = true;
    if (player != null && player instanceof ExoPlayer) {
      setPlayWhenReady(false);
    }
    if (adbPoller != null) {
      adbPoller.stop();
    }
    if (player != null) {
      player.removeListener(playerListener);
    }
    // Both receivers are registered only in the constructor, so after stop this instance gets no
    // more of these broadcasts, even after a new prepare.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(errorReceiver);
    LocalBroadcastManager.getInstance(context).unregisterReceiver(settingsReceiver);
    // All per-session values are cleared, and progressStarted and prepared are reset so the next
    // session starts its progress loop and reports its load result again.
    session = null;
    cacheKey = mediaTitle = mediaDescription = null;
    duration = 0;
    mediaInfo = null;
    captions.clear();
    totalPlayed = totalCovered = 0L;
    progressStarted = false;
    prepared = false;
  }

  @Override
  public long getBufferedPosition() {
    return player != null ? player.getBufferedPosition() : 0;
  }

  public final void sendAdaptiveState(boolean isAdaptive) {
    Intent intent = new Intent("action_playback_data");
    intent.putExtra("is_adaptive_playback", isAdaptive);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  public void play() {
    // Calling prepare before playing lets a player left idle by an error start again;
    // errorReceiver uses this for its in-place recovery.
    if (player != null) {
      player.prepare();
      player.setPlayWhenReady(true);
    }
  }

  public final void writeTracksJson(Track[] supportedTracks, Track[] unSupportedTracks) {
    try {
      if (analyticsLogger != null) {
        for (Track supportedTrack : supportedTracks) {
          writeTrackJson(supportedTrack, "yes");
        }
        for (Track unsupportedTracks : unSupportedTracks) {
          writeTrackJson(unsupportedTracks, "no");
        }
      }
    } catch (Exception e) {
      VdoUtils.logError(TAG, Log.getStackTraceString(e));
    }
  }

  @Override
  public void setVideoSizeListener(WeakReference listenerWeakReference) {
    resolutionListenerRef = listenerWeakReference;
  }

  @Override
  public boolean isPaused() {
    return hasAdaptiveVideoTracks();
  }

  public final void applyBitrateLimit() {
    // Scans video tracks only: every positive bitrate goes into the reported set, and the cap
    // becomes the highest bitrate the device supports. For example, 1M, 2M and 4M with 4M
    // unsupported report all three and cap at 2M; with none supported, no cap is set.
    ArraySet<Track> rejectedTracks = new ArraySet<>();
    if (player == null) {
      return;
    }
    List<Track> acceptedTracks = new ArrayList<>();
    Set<Integer> bitrates = new HashSet<>();
    ImmutableList<Tracks.Group> trackGroups = player.getCurrentTracks().getGroups();
    int bitrate = 0;
    int groupIndex = 0;
    for (Tracks.Group group : trackGroups) {
      TrackGroup trackGroup = group.getMediaTrackGroup();
      int trackType = group.getType();
      if (trackType == C.TRACK_TYPE_VIDEO) {
        String selectedTrackName = trackGroup.id;
        for (int i = 0; i < trackGroup.length; i++) {
          if (!group.isTrackSupported(i, true)) {
            continue;
          }
          Format tf = trackGroup.getFormat(i);
          if (tf.bitrate <= 0) {
            continue;
          }
          Track track =
            VdoUtils.createTrack(groupIndex, selectedTrackName, i, trackType, tf);
          bitrates.add(tf.bitrate);
          if (!DrmHelper.AppConfig.isFormatSupported(context, tf)) {
            rejectedTracks.add(track);
          } else {
            bitrate = (bitrate < track.bitrate) ? track.bitrate : bitrate;
            acceptedTracks.add(track);
          }
        }
      }
      groupIndex++;
    }
    // A nonzero bitrate means at least one supported track, and the cached parameters must be set
    // to build the cap.
    if (bitrate != 0) {
      trackSelectionParameters =
        trackSelectionParameters.buildUpon().setMaxVideoBitrate(bitrate).build();
      player.setTrackSelectionParameters(trackSelectionParameters);
    }
    // dump json data
    writeTracksJson(acceptedTracks.toArray(new Track[0]),
      rejectedTracks.toArray(new Track[0]));
    // The full set, unsupported bitrates included, is broadcast for the quality menu or other
    // receivers.
    sendAvailableBitrates(bitrates);
  }

  public final void reportErrorInternal(PlaybackError error) {
    try {
      // The cause is copied with an extra true argument before being sent; listeners are not told,
      // only analytics.
      LoadError errorCause = error.httpErrorInfo;
      LoadError newErrCause = new LoadError(errorCause.name, errorCause.errorCode,
        errorCause.url, errorCause.response, true);
      PlaybackError pError = new PlaybackError(error.code, error.description, newErrCause);
      if (analyticsLogger != null) {
        PlaybackEvents.sendPlaybackError(analyticsLogger, TAG,
          VdoUtils.networkTypeName(context), pError);
      }
    } catch (Exception e) {
      VdoUtils.logError(TAG, Log.getStackTraceString(e));
    }
  }

  public void reportEvent(String name) {
    if (analyticsLogger != null) {
      analyticsLogger.addEventWithPayload(name, "");
    }
  }

  public final void notifyStarted(boolean resumed) {
    try {
      // Called from case 101 on the main thread; analytics failures are logged and do not stop the
      // listener calls.
      if (analyticsLogger != null) {
        PlaybackEvents.sendLoaded(analyticsLogger, resumed);
      }
    } catch (Exception e) {
      VdoUtils.logError(TAG, Log.getStackTraceString(e));
    }
    for (VdoPlayer.PlaybackEventListener listener : listeners) {
      if (session != null) {
        listener.onMediaLoaded(session.initParams);
      }
    }
    // The bitrate limit is applied only when playback was not resumed on an already running
    // player.
    if (!resumed) {
      applyBitrateLimit();
    }
  }

  @Override
  public void dispose() {
    // Clears references so this object holds no views or listeners after disposal; it is meant to
    // follow stop.
    context = null;
    listeners.clear();
    captions.clear();
    trackListenerRef = null;
    surfaceView = null;
    resolutionListenerRef = null;
    textOutputRef = null;
    playerListener = null;
    // Pending main-thread messages and the progress loop are removed before the handler is set to
    // null, so nothing queued runs afterwards.
    mainHandler.removeCallbacksAndMessages(null);
    progressRunnable = null;
    mainHandler = null;
    // remove all pending messages from the background thread queue
    playbackHandler.removeCallbacksAndMessages(null);
    // The queue is emptied first, so quitSafely ends the thread without running any pending
    // position saves.
    playbackThread.quitSafely();
    playbackHandler = null;
  }
}
