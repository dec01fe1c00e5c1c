/*
 * Embeds a player fragment in a Flutter platform view and bridges it to Dart over a method channel
 * and an event channel whose names carry the view id. The constructor builds a LinearLayout around
 * a FrameLayout with an id derived from the view id. When that frame reaches a window,
 * attachFragment commits the fragment into it and hands this object to the fragment through
 * initialize and as its fullscreen listener. Once onPlayerReady stores the player, Dart calls are
 * served, playback callbacks are forwarded to Dart, and a "load" result is held until load success
 * or failure answers it. With controls hidden, the view also runs a media session and handles
 * audio focus, and dispose tears these down with the fragment.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.Player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.ui.view.FullScreenActionListener;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class VdoPlayerUiPlatformView implements PlatformView, MethodChannel.MethodCallHandler,
        PlayerHost.InitializationListener, VdoPlayer.PlaybackEventListener, FullScreenActionListener {

    /**
     * Each view instance gets its own channel because the name ends in the view id; the player
     * callbacks invoke Dart methods on it.
     */
    private MethodChannel methodChannel;
    /**
     * Set while Dart listens on the events channel and null otherwise; every event send checks it
     * first, so events raised with no listener are dropped.
     */
    private EventChannel.EventSink eventSink;

    /**
     * Only two focus changes are handled: a gain resumes playback and a permanent loss pauses it.
     * Transient losses and ducking fall through the switch untouched.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private final WeakReference audioManager;

    private final LinearLayout container;
    /**
     * Set to null in dispose; the method-call cases that use it check for null first.
     */
    private VdoFlutterPlayerUiFragment fragment;
    private final int viewId;
    private final boolean showControls;
    /**
     * Taken from the creation params, or about 1.778 (16:9) when absent, and handed to the
     * fragment as a float on attach.
     */
    private final double aspectRatio;

    private final Context context;
    private final Activity activity;

    private VdoPlayer player;

    /**
     * Offset added to the Flutter view id to form the frame's Android view id, so view id 2 gives
     * 32.
     */
    private static int viewIdBase = 30;
    private final int fragmentContainerId;

    /**
     * Created only when controls are hidden, in onPlayerReady, and released in dispose under the
     * same condition.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Holds the Dart result of "load" until the player reports it has loaded, or fails to load. It
     * is answered once and then cleared, so a later "load" replaces an unanswered one.
     */
    private MethodChannel.Result pendingLoadResult;

    /**
     * Forwards picture-in-picture mode changes to Dart as a boolean; registered in attachFragment
     * and removed in dispose.
     */
    private Consumer<PictureInPictureModeChangedInfo> pictureInPictureListener = (info) -> {
        if (this.methodChannel != null) {
            this.methodChannel.invokeMethod("onPictureInPictureModeChanged", info.isInPictureInPictureMode());
        }
    };

    /**
     * Wires the layout, both channels and the focus listener, but the fragment is not added yet.
     * The activity must be non-null because its base context supplies the audio manager.
     */
    public VdoPlayerUiPlatformView(Context context, int id, BinaryMessenger messenger, Map creationParams, Activity activity) {
        this.activity = activity;
        this.context = context;
        viewId = id;
        // The "showControls" value must be a Boolean and "aspectRatio" a Double, or these casts
        // throw; missing keys or null params fall back to false and 16:9.
        showControls = creationParams != null && creationParams.containsKey("showControls") ? (boolean) creationParams.get("showControls") : false;
        // The conditional mixes Double and float, so the result is a double; the default 16f / 9
        // is computed in float and then widened.
        Double aspectRatio = creationParams != null && creationParams.containsKey("aspectRatio") ? (Double) creationParams.get("aspectRatio") : 16f / 9;
        this.aspectRatio = aspectRatio;
        container = new LinearLayout(context);
        container.setClickable(false);
        container.setGravity(Gravity.CENTER);

        fragment = new VdoFlutterPlayerUiFragment();
        Bundle bundle = new Bundle();
        // The fragment reads showControls from its arguments.
        bundle.putBoolean("showControls", showControls);
        fragment.setArguments(bundle);

        // Container that hosts the player fragment
        final FrameLayout fragmentContainer = new FrameLayout(context);
        fragmentContainer.setKeepScreenOn(true);

        // With a base of 30, view id 0 gives frame id 30; this id is the target of the fragment
        // replace transaction.
        fragmentContainerId = viewIdBase + viewId;
        fragmentContainer.setId(fragmentContainerId);
        container.addView(fragmentContainer);

        // The fragment is attached only once the frame is in a window, since the replace
        // transaction looks up the container by id in the activity's views. This runs on every
        // attach, so a detach and re-attach repeats the transaction and listener setup.
        fragmentContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View v) {
                attachFragment();
            }

            @Override
            public void onViewDetachedFromWindow(@NonNull View v) {
            }
        });

        methodChannel =
                new MethodChannel(
                        messenger,
                        "com.ralronia.flutter.vdoplayer_" + viewId);
        methodChannel.setMethodCallHandler(this);

        // The sink is kept from onListen until onCancel clears it.
        new EventChannel(messenger, "com.ralronia.flutter.vdoplayer.events_" + viewId)
                .setStreamHandler(
                        new EventChannel.StreamHandler() {
                            @Override
                            public void onListen(Object args, final EventChannel.EventSink sink) {
                                eventSink = sink;
                            }

                            @Override
                            public void onCancel(Object args) {
                                eventSink = null;
                            }
                        }
                );

        AudioManager audioManager = (AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        this.audioManager = new WeakReference(audioManager);

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (player != null) {
                            player.setPlayWhenReady(true);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (player != null) {
                            player.setPlayWhenReady(false);
                        }
                        break;
                }
            }
        };
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // The stored playback mode decides below whether the player is stopped when the view goes
        // away.
        SharedPreferences prefs = context.getSharedPreferences("com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE);
        String playbackMode = prefs.getString("vdoPlaybackMode", null);
        // dispose fragment
        if (fragment != null) {
            // The player is stopped only when the stored mode parses as DEFAULT; in any other mode
            // it is left running.
            if (player != null && VdoPlayerSetting.VdoPlaybackMode.DEFAULT == RalroniaFlutterPlugin.parsePlaybackMode(playbackMode)) {
                player.stop();
            }

            // A fragment that was never added (the activity is not a FragmentActivity, or the view
            // never reached a window) has nothing to remove. Fragment transactions are skipped
            // once the fragment manager's state is saved, because committing then would throw.
            FragmentManager fragmentManager = fragment.isAdded() ? fragment.getParentFragmentManager() : null;
            if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                // Removes the fragment found by its id; requireNonNull throws if the manager no
                // longer holds it.
                fragmentManager.beginTransaction().remove(Objects.requireNonNull(fragmentManager.findFragmentById(fragment.getId()))).commitAllowingStateLoss();
            }
            fragment = null;
        }

        // Focus is given up only when controls are hidden, matching the only case where
        // onPlayerStateChanged requests it.
        if (audioManager != null && !showControls) {
            ((AudioManager) audioManager.get()).abandonAudioFocus(audioFocusListener);
        }

        if (mediaSession != null && !showControls) {
            mediaSession.release();
        }

        // Matches the registration in attachFragment, which happens only for a FragmentActivity.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).removeOnPictureInPictureModeChangedListener(pictureInPictureListener);
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        // Until onPlayerReady runs, a call is neither answered nor stored, so the Dart side gets
        // no reply.
        if (this.player == null) {
            return;
        }

        switch (methodCall.method) {
            case "getPlayWhenReady":
                result.success(player.getPlayWhenReady());
                break;
            case "load":
                Map arguments = (Map) methodCall.arguments;
                // The "restore" key must be present, since unboxing a missing value throws. With
                // restore set, nothing is loaded and the call just waits for the next load
                // outcome.
                boolean restore = (boolean) arguments.get("restore");
                if (!restore) {
                    Map embedInfo = (Map) arguments.get("embedInfo");
                    VdoInitParams initParams = new EmbedInfoToVdoInitParams(embedInfo).convert();
                    player.load(initParams);
                }
                // Answered later by onMediaLoaded or onLoadError; returning here keeps the result
                // from being answered twice.
                pendingLoadResult = result;
                return;
            case "seek":
                // The argument must be an Integer count of milliseconds.
                int millis = (Integer) methodCall.arguments;
                player.seekTo(millis);
                result.success(null);
                return;
            case "setResizeMode":
                if (fragment != null) {
                    fragment.setResizeMode(parseResizeMode((String) methodCall.arguments));
                }
                result.success(null);
                return;
            case "packUp":
                result.success(null);
                return;
            case "setSubtitleLanguage":
                // Answers true when a subtitle was chosen or captions were turned off, false
                // otherwise.
                result.success(selectSubtitle((String) methodCall.arguments));
                return;
            case "setVideoTrack":
            // Video and audio tracks share one id lookup; an id with no match changes nothing and
            // still reports success.
            case "setAudioTrack":
                selectTrackById((int) methodCall.arguments);
                result.success(null);
                return;
            case "setPlaybackSpeed":
                Double rate = (Double) methodCall.arguments;
                player.setPlaybackSpeed(rate.floatValue());
                result.success(null);
                return;
            case "getPlaybackAndBufferedPositions":
                Map<String, Long> positions = new HashMap<>();
                long playbackPosition = player.getCurrentPosition();
                long bufferedPosition = player.getBufferedPosition();
                // Negative positions are reported as 0, so -1 becomes 0.
                positions.put(
                        "position",
                        playbackPosition < 0 ? 0 : playbackPosition);
                positions.put(
                        "bufferedPosition",
                        bufferedPosition < 0 ? 0 : bufferedPosition);
                result.success(positions);
                return;
            case "getPlaybackProperty":
                String property = (String) methodCall.arguments;
                result.success(player.getAttribute(property));
                return;
            case "setAdaptive":
                // Track.AUTO replaces any manual selection with adaptive choice.
                player.selectTracks(new Track[]{Track.AUTO});
                result.success(null);
                return;
            case "enterFullScreen":
                if (fragment != null) {
                    fragment.enterFullScreen();
                    result.success(null);
                    return;
                }
                // With no fragment, control leaves the switch without answering the call.
                break;
            case "exitFullScreen":
                if (fragment != null) {
                    fragment.exitFullScreen();
                    result.success(null);
                    return;
                }
                break;
            case "onBackPressed":
                if (fragment != null) {
                    // Answered with whether the back press was used.
                    result.success(fragment.onBackPressed());
                    return;
                }
                break;
            case "getDuration":
                result.success(player.getDuration());
                return;
            case "stop":
                result.success(null);
                return;
            case "setPlayWhenReady":
                // The argument must be a Boolean.
                player.setPlayWhenReady((boolean) methodCall.arguments);
                result.success(null);
                return;
            default:
                // Any method name not listed is answered as not implemented.
                result.notImplemented();
                return;
        }
    }

    @Override
    public void onMediaLoaded(VdoInitParams vdoInitParams) {
        Log.i("VdoPlayerUiPlatformView", "onLoaded");
        methodChannel.invokeMethod("onLoaded", VdoInitParamsToMap.convert(vdoInitParams));

        if (pendingLoadResult != null && player != null) {
            pendingLoadResult.success(
                    MessageUtils.fromLoadedMedia(player.getMediaInfo()));
            pendingLoadResult = null;
        }

        if (eventSink != null && player != null) {
            Track[] availableTracks = player.getAvailableTracks();
            Track[] selectedTracks = player.getSelectedTracks();
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onTracksChanged");
            map.put("available", MessageUtils.fromTracks(availableTracks));
            map.put("selected", MessageUtils.fromTracks(selectedTracks));
            eventSink.success(map);
        }
    }

    @Override
    public void onPlaybackStarted(VdoInitParams vdoInitParams) {
        Log.i("VdoPlayerUiPlatformView", "onMediaEnded");
        methodChannel.invokeMethod("onMediaEnded", VdoInitParamsToMap.convert(vdoInitParams));
        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onMediaEnded");
            eventSink.success(map);
        }
    }

    @Override
    public void onLoading(VdoInitParams vdoInitParams) {
        Log.i("VdoPlayerUiPlatformView", "onLoading");
        methodChannel.invokeMethod("onLoading", VdoInitParamsToMap.convert(vdoInitParams));
    }

    @Override
    public void onPlayerReady(PlayerHost playerHost, VdoPlayer vdoPlayer, boolean ready) {
        player = vdoPlayer;
        player.addEventListener(this);
        methodChannel.invokeMethod("onPlatformPlayerCreated", viewId);

        if (!showControls) {
            setupMediaSession();
        }
    }

    @Override
    public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onTracksChanged");
            map.put("available", MessageUtils.fromTracks(availableTracks));
            map.put("selected", MessageUtils.fromTracks(selectedTracks));
            eventSink.success(map);
        }
    }

    @Override
    public void onPlayerOptionChanged(PlayerOption options) {
    }

    @Override
    public void onInitialized() {
    }

    @Override
    public void onTimelineChanged(VdoTimeLine timeLine, int reason) {
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onPlaybackSpeedChanged");
            map.put("value", speed);
            eventSink.success(map);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (eventSink != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", "onPlayerStateChanged");
            map.put("playWhenReady", playWhenReady);
            map.put("playbackState", MessageUtils.fromPlaybackState(playbackState));
            eventSink.success(map);
        }

        // Idle and ended count as not playing even when play is requested. The same rule is used
        // in setupMediaSession.
        boolean playing = playWhenReady && playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE;
        if (player != null && !showControls) {
            // updatePlaybackState keeps the actions already set on the session.
            updatePlaybackState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition(), player.getVolume());
        }

        if (!showControls) {
            if (playing) {
                if (!requestAudioFocus((AudioManager) audioManager.get())) {
                    Log.i("VdoPlayerUiPlatformView", "Audio focus not granted");
                }
            }
            else {
                // Focus is given up only once ended, not on a plain pause.
                if (playbackState == Player.STATE_ENDED) ((AudioManager) audioManager.get()).abandonAudioFocus(audioFocusListener);
            }
        }
    }

    @Override
    public boolean onFullScreenAction(boolean requested) {
        methodChannel.invokeMethod("onFullscreenAction", requested);
        return false;
    }

    @Override
    public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        Map<String, Object> map = new HashMap<>();
        map.put("embedInfo", VdoInitParamsToMap.convert(vdoInitParams));
        map.put("errorDescription", MessageUtils.fromErrorDescription(errorDescription));
        methodChannel.invokeMethod("onError", map);
        if (eventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("name", "onError");
            eventMap.put("errorDescription", MessageUtils.fromErrorDescription(errorDescription));
            eventSink.success(eventMap);
        }
    }

    @Override
    public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        Log.e("VdoPlayerUiPlatformView", "onLoadError " + errorDescription);
        Map<String, Object> map = new HashMap<>();
        map.put("embedInfo", VdoInitParamsToMap.convert(vdoInitParams));
        map.put("errorDescription", MessageUtils.fromErrorDescription(errorDescription));
        methodChannel.invokeMethod("onLoadError", map);
        if (pendingLoadResult != null) {
            pendingLoadResult.error(String.valueOf(errorDescription.getCode()), errorDescription.getErrorMsg(),
                    MessageUtils.fromErrorDescription(errorDescription));
            pendingLoadResult = null;
        }

        if (eventSink != null) {
            Map<String, Object> eventMap = new HashMap<>();
            // Uses the same "onError" event name as playback errors, so the event name alone does
            // not separate load errors from playback errors.
            eventMap.put("name", "onError");
            eventMap.put("errorDescription", MessageUtils.fromErrorDescription(errorDescription));
            eventSink.success(eventMap);
        }
    }

    @Override
    public void onInitializationFailed(PlayerHost playerHost, ErrorDescription errorDescription) {}

    /**
     * Tells Dart fullscreen is off; called right after the fragment is attached so Dart starts
     * from the non-fullscreen state.
     */
    public void notifyFullscreenExit() {
        if (fragment != null) {
            methodChannel.invokeMethod("onFullscreenAction", false);
        }
    }

    @Override
    public void onSeek(long progress) {
        methodChannel.invokeMethod(
                "onProgress",
                progress);
    }

    @Override
    public void onPositionChanged(long bufferedPosition) {
        methodChannel.invokeMethod(
                "onBufferUpdate",
                bufferedPosition);
    }

    /**
     * Creates an active session with empty metadata, sets its controller on the activity, and
     * routes session play and pause to the player. Must run after player is set, since the
     * callback captures the current player and the initial state reads it.
     */
    private void setupMediaSession() {
        mediaSession = new MediaSessionCompat(activity, "VdoPlayerUiPlatformView");
        mediaSession.setActive(true);
        MediaControllerCompat.setMediaController(activity, mediaSession.getController());

        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder().build();
        mediaSession.setMetadata(metadata);

        MediaSessionCallback msCallback = new MediaSessionCallback(player);
        mediaSession.setCallback(msCallback);

        // Uses the same rule as onPlayerStateChanged: play requested and not idle or ended means
        // playing.
        int initialState = PlaybackStateCompat.STATE_PAUSED;
        if (player != null &&
                player.getPlaybackState() != Player.STATE_IDLE &&
                player.getPlaybackState() != Player.STATE_ENDED &&
                player.getPlayWhenReady()) {
            initialState = PlaybackStateCompat.STATE_PLAYING;
        }

        if (player != null && !showControls) setPlaybackState(initialState,
                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE,
                player.getCurrentPosition(), player.getVolume());
    }

    /**
     * The float is the playback speed recorded in the session's state.
     */
    private void setPlaybackState(int state, long actions, long position, float playbackSpeed) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(actions).setState(state, position, playbackSpeed);

        PlaybackStateCompat playbackState = builder.build();
        mediaSession.setPlaybackState(playbackState);
    }

    /**
     * Reads the actions from the session's current state, so the mediaSession and an earlier state
     * from setupMediaSession must exist.
     */
    private void updatePlaybackState(int state, long position, float playbackSpeed) {
        long actions = mediaSession.getController().getPlaybackState().getActions();
        setPlaybackState(state, actions, position, playbackSpeed);
    }

    /**
     * commitNow adds the fragment synchronously, so it is in place before initialize and the
     * listener setup. For any other activity type, Dart receives "onPlatformException" with code
     * -101 instead.
     */
    private void attachFragment() {
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity)
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(fragmentContainerId, fragment, "VdoPlayerUIFragment")
                    .commitNow();
            notifyFullscreenExit();

            fragment.initialize(this);
            fragment.setFullscreenActionListener(this);
            fragment.setAspectRatio((float) this.aspectRatio);
            ((FragmentActivity) activity).addOnPictureInPictureModeChangedListener(pictureInPictureListener);
        } else {
            // Falls back to a fixed name if reading the class name throws.
            String androidXFlutterActName = "FlutterFragmentActivity";
            try {
                androidXFlutterActName = FlutterFragmentActivity.class.getSimpleName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String errMsg = activity.getClass().getSimpleName() + " is not a subclass of " + androidXFlutterActName + ", try extending from " + androidXFlutterActName + " instead";
            Log.e("VdoPlayerUiPlatformView", errMsg);
            ErrorDescription onPlatformException = new ErrorDescription(-101, errMsg, -1);
            Map<String, Object> map = new HashMap<>();
            map.put("errorDescription", MessageUtils.fromErrorDescription(onPlatformException));
            methodChannel.invokeMethod("onPlatformException", map);
        }
    }

    /**
     * Maps Dart enum strings to integer modes, so "ResizeMode.fill" gives 3 and any other string
     * gives 0. A null string makes the switch throw.
     */
    private int parseResizeMode(String mode) {
        switch (mode) {
            case "ResizeMode.fixedWidth":
                return 1;
            case "ResizeMode.fixedHeight":
                return 2;
            case "ResizeMode.fill":
                return 3;
            case "ResizeMode.zoom":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Asks for permanent focus on the music stream; only an immediate grant returns true.
     */
    private boolean requestAudioFocus(AudioManager audioManager) {
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    /**
     * Walks the available tracks in order; returns false with no player or no match, leaving the
     * selection unchanged.
     */
    private boolean selectSubtitle(String lang) {
        if (null == player) return false;
        // A null language selects Track.CAPTIONS_OFF in place of a subtitle track and counts as
        // success.
        if (null == lang) {
            player.selectTracks(new Track[]{Track.CAPTIONS_OFF});
            return true;
        }

        for (Track track: player.getAvailableTracks()) {
            // Only tracks of type 3 whose language equals the requested language string match. The
            // first match wins.
            if (track.type == 3 && lang.equals(track.language)) {
                // matching subtitle lang found:
                player.selectTracks(new Track[]{track});
                return true;
            }
        }

        return false;
    }

    /**
     * Selects the first available track whose id equals the argument; with no player or no match,
     * nothing changes.
     */
    private void selectTrackById(int trackId) {
        if (player != null) {
            Track trackToSelect = null;
            for (Track track : player.getAvailableTracks()) {
                if (track.id == trackId) {
                    trackToSelect = track;
                    break;
                }
            }
            if (trackToSelect != null) {
                player.selectTracks(new Track[]{trackToSelect});
            }
        }
    }

    /**
     * Maps session play and pause commands to the player's play-when-ready flag, using the player
     * given at construction.
     */
    public static class MediaSessionCallback extends MediaSessionCompat.Callback {
        private final VdoPlayer player;
        public MediaSessionCallback(VdoPlayer player) {
            super();
            this.player = player;
        }

        @Override
        public void onPause() {
            super.onPause();
            player.setPlayWhenReady(false);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            player.setPlayWhenReady(true);
        }
    }
}
