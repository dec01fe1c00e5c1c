/*
 * Hosts one video playback as a stack of layers: a surface with watermark and overlay, a poster
 * image on top of it, and subtitles above both. init() or restoreState() registers local broadcast
 * receivers and requests playback, but the player is only built once the surface exists as well.
 * The requested playback mode then picks a local PlayerSession or a MediaController connected to
 * VdoPlaybackService. attachPlayer() wraps the result in a PlayerDelegate that reports video size,
 * watermarks and player options back here. Each init broadcasts this view's instance id, and any
 * other view that receives it shows its poster and releases itself, so one view plays at a time.
 */
package com.ralronia.aegis.player;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.CaptionStyleCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.albumart.AlbumArtView;
import com.ralronia.aegis.core.albumart.OverlayView;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.CaptionConfig;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.playback.AspectRatioFrameLayout;
import com.ralronia.aegis.core.playback.AutoSizeFrameLayout;
import com.ralronia.aegis.core.playback.PlaybackHost;
import com.ralronia.aegis.core.playback.PlayerDelegate;
import com.ralronia.aegis.core.playback.PlayerSettings;
import com.ralronia.aegis.core.playback.PlayerSession;
import com.ralronia.aegis.core.playback.PlayerSurfaceContainer;
import com.ralronia.aegis.core.playback.SubtitleView;
import com.ralronia.aegis.core.sync.SyncScheduler;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

/**
 * Media Player View, an implementation of {@link PlayerHost}.
 */
public class VdoPlayerView extends AutoSizeFrameLayout implements PlayerHost {
    private static final String TAG = "VdoPlayerView";

    public final PlayerSurfaceContainer surfaceView;
    public final WatermarkView watermarkView;
    public final OverlayView overlayView;
    public final AlbumArtView posterView;
    /**
     * Copied from videoContainer's default in the constructor, and changed only through
     * setResizeMode(), which pushes it to all three containers.
     */
    public int resizeMode;
    /**
     * Width-to-height ratio of the decoded video. 0 means no size is known yet, and
     * applyAspectRatio() does nothing until it is set.
     */
    public float videoAspectRatio = 0.0f;
    /**
     * Ratio reported by the poster image. 0 means unknown, and stretch mode 1 then leaves the
     * poster container's ratio as it is.
     */
    public float containerAspectRatio = 0.0f;
    public final AspectRatioFrameLayout posterContainer;
    public final AspectRatioFrameLayout videoContainer;
    public final AspectRatioFrameLayout subtitleContainer;
    public Player player;
    public SubtitleView subtitleView;
    public final String instanceId;
    /**
     * Set by release() and cleared by init(), restoreState() and prepareInit(). While it is set,
     * receivers and surface callbacks skip their work.
     */
    public boolean released = false;

    /**
     * Together with initRequested, this gates reinitPlayback(). Playback starts from whichever of
     * init or surfaceCreated happens second.
     */
    public boolean surfaceReady = false;
    public boolean initRequested = false;
    public boolean stateReceiverRegistered = false;
    /**
     * Set when another view takes over playback, and cleared by attachPlayerListener(). While it
     * is set, watermark and aspect-ratio updates are dropped and surfaceCreated does not restart
     * playback.
     */
    public boolean completed = false;
    /**
     * Set by the shutter's show() and cleared each time the initialization listeners are notified.
     * The first-frame handler reads it to decide whether to schedule a delayed poster update.
     */
    public boolean initialized = false;
    public boolean detachedFromWindow = false;
    public VdoInitParams initParams;
    public final CopyOnWriteArraySet<InitializationListener> initializationListeners = new CopyOnWriteArraySet<>();
    public ListenableFuture<MediaController> mediaControllerFuture;
    public PlayerSession playbackSource;
    /**
     * Carries only the delayed poster updates from the first-frame handler. The shutter's show()
     * clears every pending message on it, so callbacks that must survive that are posted to
     * uiHandler instead.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler uiHandler;
    public final SyncScheduler threadChecker;
    public PlayerDelegate vdoPlayer;
    /**
     * Stored by setAspectRatio(). The default is 16:9.
     */
    public float requestedAspectRatio = 1.7777778f; /* 16:9 */
    /**
     * Legacy stretch mode: 1 fits the containers to the video ratio, and 2 passes -1 to every
     * container (see applyAspectRatio).
     */
    public int videoStretchMode = 1;
    /**
     * Id of the view most recently announced on the state broadcast. Annotations are accepted only
     * when they are addressed to this id.
     */
    public String activePlayerViewId;

    /**
     * Receives the id of the view that just called init(). For the announcing view itself this
     * re-attaches its player listener. Every other view treats the broadcast as a takeover and
     * stops through notifyPlaybackStopped().
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                activePlayerViewId = intent.getStringExtra(
                        "vdo_active_player_view_id"
                );
                // A released view also takes the attach path, so a view that has already released
                // itself is not released a second time.
                if (instanceId.equals(activePlayerViewId) || released) {
                    attachPlayerListener();
                } else {
                    notifyPlaybackStopped();
                }
            }
        }
    };

    /**
     * Receives watermark annotations as a Base64 UTF-8 JSON string. They are parsed into
     * WatermarkConfig entries that replace the current watermarks, and a parse failure is only
     * logged.
     */
    public final BroadcastReceiver annotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String annotationJsonString = intent.getStringExtra("vdo_player_annotation");
                String receivedInstanceId = intent.getStringExtra("vdo_player_view_id");
                // Annotations aimed at a view other than the active one are ignored, as are any
                // that arrive after release or carry no payload.
                if (!receivedInstanceId.equals(activePlayerViewId) || VdoPlayerView.this.released || annotationJsonString == null) {
                    return;
                }
                try {
                    byte[] data = Base64.decode(annotationJsonString, Base64.NO_WRAP);
                    String jsonString = new String(data, "UTF-8");
                    WatermarkConfig[] wms = VdoUtils.parseWatermarks(jsonString);
                    if (watermarkView != null) {
                        watermarkView.setWms(wms);
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    VdoUtils.logError(TAG, Log.getStackTraceString(e));
                }
            }
        }
    };

    /**
     * Reacts to the first rendered frame: it shows the watermark layer and decides when to hide
     * the poster. The decision compares the init params of the current media item with the ones
     * stored on this view.
     */
    public Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onRenderedFirstFrame() {
            if (player != null) {
                watermarkView.setVisibility(VISIBLE);
                MediaItem current = player.getCurrentMediaItem();
                if (current == null) {
                    updatePosterVisibility();
                    return;
                }
                MediaMetadata metadata = current.mediaMetadata;
                if (metadata != null) {
                    BaseBundle extras = metadata.extras;
                    // For audio items the poster is left on screen, because it is the only
                    // picture.
                    if (extras != null && extras.getBoolean("isAudio")) {
                        return;
                    }
                }
                VdoInitParams initParams = DrmHelper.toInitParams(current);
                // On the first frame with nothing stored yet, the params are stored and the poster
                // update waits 150 ms. A shutter show() that arrives in that window cancels the
                // update.
                if (VdoPlayerView.this.initParams == null) {
                    VdoPlayerView.this.initParams = initParams;
                    mainHandler.postDelayed(this::updatePosterAfterFirstFrame, 150);
                    return;
                }
                try {
                    // A null or different item hides the poster after 100 ms, and only if the
                    // shutter has not yet reported initialized. Otherwise it does nothing. A
                    // matching item hides the poster at once.
                    if (!(initParams != null && initParams.equals(VdoPlayerView.this.initParams))) {
                        if (!initialized) {
                            mainHandler.postDelayed(this::updatePosterForNewItem, 100);
                            return;
                        }
                        return;
                    }
                    updatePosterVisibility();
                } catch (NullPointerException e) {
                    updatePosterVisibility();
                }
            }
        }

        private void updatePosterAfterFirstFrame() {
            updatePosterVisibility();
        }

        private void updatePosterForNewItem() {
            updatePosterVisibility();
        }

    };

    /**
     * Driven by the surface container. show() hands over the current init params and marks the
     * view initialized, while hide() calls stopOverlay().
     */
    public final PlayerSurfaceContainer.ShutterCallback shutterListener = new PlayerSurfaceContainer.ShutterCallback() {
        @Override
        public void hide() {
            stopOverlay();
        }

        @Override
        public void show(VdoInitParams initParams) {
            watermarkView.setVisibility(VISIBLE);

            VdoPlayerView.this.initParams = initParams;

            // Clears every pending delayed poster update queued by the first-frame handler,
            // because the shutter has now taken over.
            mainHandler.removeCallbacksAndMessages(null);
            initialized = true;
        }
    };

    /**
     * Starts deferred playback once the surface exists. It re-registers receivers if they were
     * dropped, and does not restart playback when another view has taken over.
     */
    public final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            VdoUtils.logDebug(TAG, "surf ready");
            surfaceReady = true;
            if (released) {
                VdoUtils.logDebug(TAG, "surf: exited before complete");
                return;
            }
            if (initRequested) {
                if (!stateReceiverRegistered) {
                    registerAllReceivers();
                }
                // reinitPlayback() still checks surfaceReady, which has just been set, so this
                // call always reaches the mode selection.
                if (!completed) {
                    reinitPlayback(true);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            VdoUtils.logDebug(TAG, "surfChanged: " + format + ", " + width + " x " + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            VdoUtils.logDebug(TAG, "surfDestroyed");
            // Only the flag is cleared. The player and delegate stay attached until release().
            surfaceReady = false;
        }
    };

    /**
     * Receives watermark configs from the delegate, and ignores them after release or a takeover.
     */
    public final PlaybackHost.TrackListener watermarkListener = new PlaybackHost.TrackListener() {
        @Override
        public void onTracksAvailable(WatermarkConfig[] tracks) {
            if (!VdoPlayerView.this.released && !VdoPlayerView.this.completed) {
                watermarkView.setWms(tracks);
            } else {
                VdoUtils.logDebug(TAG, "wm: exited before complete");
            }

        }
    };

    public final AlbumArtView.AspectRatioListener aspectRatioListener = new AlbumArtView.AspectRatioListener() {
        @Override
        public void onAspectRatioCalculated(float calculatedAspectRatio) {
            if (VdoPlayerView.this.released || VdoPlayerView.this.completed || posterContainer == null) {
                VdoUtils.logDebug(TAG, "wm: exited before complete");
                return;
            }
            // Kept so that applyAspectRatio() can reapply the poster ratio later when stretch mode
            // 1 is in use.
            containerAspectRatio = calculatedAspectRatio;
            posterContainer.setAspectRatio(calculatedAspectRatio);
        }
    };

    public VdoPlayerView(Context context) {
        this(context, null);
    }

    public VdoPlayerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Builds the layer stack. The FrameLayout draws later children on top, so the poster container
     * covers the video and the subtitle container sits above both. The watermark stays invisible
     * and the poster stays gone until playback events show them.
     */
    public VdoPlayerView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        // A random id per view. It names the PlayerSession and is compared against the active id
        // in both broadcasts.
        instanceId = UUID.randomUUID().toString();
        uiHandler = new Handler(Looper.getMainLooper());
        this.threadChecker = SyncScheduler.getInstance(context);
        setBackgroundColor(Color.BLACK);

        surfaceView = new PlayerSurfaceContainer(context, null);
        surfaceView.setSurfCallback(surfaceCallback);
        surfaceView.setShutterCallback(shutterListener);
        surfaceView.setId(VdoUtils.ViewIdGenerator.generateViewId());

        watermarkView = new WatermarkView(context);
        watermarkView.setVisibility(INVISIBLE);

        overlayView = new OverlayView(context);

        posterView = new AlbumArtView(context);
        posterView.setAspectRatioListener(aspectRatioListener);
        posterContainer = new AspectRatioFrameLayout(context);
        posterContainer.setVisibility(GONE);

        videoContainer = new AspectRatioFrameLayout(context);
        subtitleContainer = new AspectRatioFrameLayout(context);

        FrameLayout.LayoutParams matchParentLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        matchParentLp.gravity = Gravity.CENTER;

        subtitleView =  new SubtitleView(context);
        FrameLayout.LayoutParams subtitleLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        videoContainer.addView(surfaceView, matchParentLp);
        videoContainer.addView(watermarkView, matchParentLp);
        videoContainer.addView(overlayView, matchParentLp);
        subtitleContainer.addView(subtitleView, subtitleLayoutParams);
        posterContainer.addView(posterView, matchParentLp);

        // Adopts the video container's default resize mode so that all three containers start out
        // the same.
        this.resizeMode = videoContainer.getResizeMode();
        posterContainer.setResizeMode(this.resizeMode);

        addView(videoContainer, matchParentLp);
        addView(posterContainer, matchParentLp);
        addView(subtitleContainer, matchParentLp);
    }

    /**
     * Clears initialized and tells each listener whether the player is ready. Nothing is reported
     * after release.
     */
    private void notifyInitialized(boolean ready) {
        if (released) {
            VdoUtils.logDebug(TAG, "packed up");
            return;
        }
        this.initialized = false;
        for (InitializationListener l: initializationListeners) {
            l.onPlayerReady(this, vdoPlayer, ready);
        }
    }

    /**
     * Does nothing unless both init has been requested and the surface exists. The requested mode
     * is recorded as the playing mode before branching, and release() later reads it back to
     * decide whether to pause.
     */
    private void reinitPlayback(boolean ready) {
        if (initRequested && surfaceReady) {
            VdoUtils.logDebug(TAG, "rinit");
            String playbackMode = PlayerSettings.getRequestedPlaybackMode(getContext());
            PlayerSettings.setPlayingPlaybackMode(getContext(), playbackMode);

            // Any mode other than DEFAULT uses the media session service, and only when the
            // foreground-service permission check passes. If it fails, an error text is shown and
            // no player is attached.
            if (!playbackMode.equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
                if (checkForegroundServicePermission(getContext())) {
                    connectMediaController(ready);
                }
            } else {
                startDefaultPlayback(ready);
            }
        }
    }

    /**
     * Reports not-ready to the listeners. It is posted from attachPlayer() when the player is
     * neither ready nor buffering.
     */
    private void notifyNotInitialized() {
        notifyInitialized(false);
    }

    private void registerAnnotationReceiver() {
        // Unregistering first means a repeated init does not register the same receiver twice.
        unregisterAnnotationReceiver();
        IntentFilter filter = new IntentFilter("vdo_player_annotation_filter");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(annotationReceiver, filter);
    }

    private void registerAllReceivers() {
        registerStateReceiver();
        registerAnnotationReceiver();
    }

    private void registerStateReceiver() {
        unregisterStateReceiver();

        IntentFilter filter = new IntentFilter("vdo_player_state_filter");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(stateReceiver, filter);
        // surfaceCreated reads this flag to re-register receivers that were removed by release()
        // or a takeover.
        stateReceiverRegistered = true;
    }

    private void unregisterAnnotationReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(annotationReceiver);
    }

    private void unregisterReceivers() {
        unregisterStateReceiver();
        unregisterAnnotationReceiver();
    }

    private void unregisterStateReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stateReceiver);
        stateReceiverRegistered = false;
    }

    /**
     * Always calls overlayView.hide(). The poster is hidden only when player options are known and
     * do not mark the content as audio-only.
     */
    private void updatePosterVisibility() {
        overlayView.hide();
        if (playerOption != null && !playerOption.getAudioOnly()) {
            hidePoster();
        }
    }

    /**
     * Runs when another view has announced itself. It notifies the listeners through
     * onInitialized(), shows the poster, marks this view completed and forgets its init params
     * before releasing.
     */
    private void notifyPlaybackStopped() {
        for (InitializationListener l: initializationListeners) {
            l.onInitialized();
        }

        showPosterIfAvailable();

        completed = true;
        initParams = null;
        release();
    }

    /**
     * Applies the container aspect ratios for the given stretch mode.
     * @param stretchMode stretch mode.
     */
    private void applyAspectRatio(int stretchMode) {
        // Returns early if any container is missing.
        if (subtitleContainer == null || videoContainer == null || posterContainer == null) {
            return;
        }
        // Without a known video ratio nothing is changed. Stretch modes other than 1 and 2 are
        // also ignored.
        if (videoAspectRatio != 0.0f) {
            if (stretchMode == 1) {
                videoContainer.setAspectRatio(videoAspectRatio);
                subtitleContainer.setAspectRatio(videoAspectRatio);
                if (containerAspectRatio != 0.0f) posterContainer.setAspectRatio(containerAspectRatio);
            } else if (stretchMode == 2) {
                videoContainer.setAspectRatio(-1);
                subtitleContainer.setAspectRatio(-1);
                posterContainer.setAspectRatio(-1);
            }
        }
    }

    /**
     * Last options received from the delegate. The poster and caption logic read them, and they
     * stay null until the delegate reports options.
     */
    public PlayerOption playerOption;
    public final PlaybackHost.OptionListener playerOptionListener = this::applyPlayerOption;

    /**
     * Stores the options, then applies the caption style. A missing player config or missing
     * caption settings passes null, which clears any custom subtitle style.
     */
    private void applyPlayerOption(PlayerOption playerOption) {
        this.playerOption = playerOption;
        CaptionConfig captionConfig = null;
        if (playerOption.getPlayerConfig() != null && playerOption.getPlayerConfig().getCaptionSettings() != null) {
            captionConfig = playerOption.getPlayerConfig().getCaptionSettings().getCaptionConfig();
        }
        applyCaptionStyle(captionConfig);
    }

    /**
     * True while a delegate exists, it does not report being packed, and this view is not
     * released. It never asks the player whether media is actually playing.
     */
    public boolean isPlaying() {
        threadChecker.logCaller();
        return vdoPlayer != null && !vdoPlayer.isPacked() && !released;
    }

    /**
     * Unlike isPlaying(), this checks the delegate's isReleased() and ignores this view's released
     * flag.
     */
    public boolean isPlaybackReady() {
        threadChecker.logCaller();
        return vdoPlayer != null && !vdoPlayer.isReleased();
    }

    public void hidePoster() {
        posterContainer.setVisibility(GONE);
    }

    /**
     * Creates a PlayerSession named after this view's instance id and attaches its player
     * directly, with no service connection involved.
     */
    private void startDefaultPlayback(boolean ready) {
        PlayerSettings.setPlayingPlaybackMode(
                getContext(),
                VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString()
        );
        playbackSource = PlayerSession.create(getContext(), instanceId);
        attachPlayer(playbackSource.getPlayer(), ready);
    }

    /**
     * Releasing the future also cancels a connection still in progress, and the failure callback
     * then returns without reporting anything.
     */
    public final void releaseMediaController() {
        if (mediaControllerFuture != null) {
            MediaController.releaseFuture(mediaControllerFuture);
        }
    }

    /**
     * Order matters here. Receivers are registered before the id broadcast, so this view's own
     * state receiver sees it and re-attaches the player listener, while other views release
     * themselves. Playback starts now only if the surface already exists; otherwise surfaceCreated
     * starts it.
     */
    public void init(InitializationListener listener) {
        threadChecker.logCaller();
        this.released = false;
        registerAllReceivers();

        this.activePlayerViewId = instanceId;
        // notify activeId change
        Intent intent = new Intent("vdo_player_state_filter");
        intent.putExtra("vdo_active_player_view_id", this.activePlayerViewId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        String deviceMaker = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER +
                ", " + Build.VERSION.SDK_INT;
        Log.i("VdoPlayer", "Init VdoPlayer/1.28.11 [" + deviceMaker + "]");
        addInitializationListener(listener);
        // Setting this flag before reinitPlayback() also lets surfaceCreated start playback later
        // when the surface is not ready yet.
        this.initRequested = true;

        reinitPlayback(false);
    }

    public final void showPosterIfAvailable() {
        if (playerOption != null) {
            // The surface is hidden whenever options are known, even when there is no poster to
            // load in its place.
            surfaceView.setVisibility(INVISIBLE);
            if (playerOption.getPosters() != null && !playerOption.getPosters().isEmpty()) {
                String url = ((Posters) playerOption.getPosters().get(0)).getUrl();
                loadPoster(url, null);
            }
        }
    }

    /**
     * Undoes a takeover: the surface becomes visible again, completed is cleared, and first-frame
     * events are handled again.
     */
    public final void attachPlayerListener() {
        surfaceView.setVisibility(VISIBLE);
        completed = false;
        if (player != null) {
            player.addListener(playerListener);
        }
    }

    /**
     * Tears down in a fixed order. Receivers go first so that no broadcast can act on a
     * half-released view. After that the view pauses (only when the playing mode is DEFAULT),
     * detaches its listener, stops and packs the delegate, releases any controller future and
     * clears watermarks.
     */
    public void release() {
        threadChecker.logCaller();
        this.unregisterReceivers();

        if (PlayerSettings.getPlayingPlaybackMode(getContext()).equals(VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString())) {
            pausePlayback();
        }

        if (this.player != null) {
            player.removeListener(playerListener);
        }
        if (vdoPlayer != null) {
            vdoPlayer.stop();
            vdoPlayer.pack();
        }
        releaseMediaController();

        watermarkView.clearWatermarks();
        this.released = true;
    }

    /**
     * Any parse failure, including a null or unknown color string, yields the default. For example
     * "#FF0000" gives opaque red, while "notacolor" gives defaultColor.
     */
    public final int parseColorOrDefault(String color, int defaultColor) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    public void pausePlayback() {
        threadChecker.logCaller();
        if (vdoPlayer != null) {
            vdoPlayer.setPlayWhenReady(false);
        }
    }

    public void clearPlaybackSession() {
        try {
            PlayerSession.destroy(getContext(), instanceId);
        } catch (Exception e) {
            VdoUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    public PlaybackState getLastPlaybackState() {
        threadChecker.logCaller();
        return vdoPlayer != null? vdoPlayer.snapshot() : null;
    }

    /**
     * Throws until attachPlayer() has created the delegate.
     */
    public VdoPlayer getPlayer() throws PlayerHostNotReadyException {
        threadChecker.logCaller();
        if (vdoPlayer == null) {
            throw new PlayerHostNotReadyException();
        }
        return vdoPlayer;
    }

    public int getResizeMode() {
        threadChecker.logCaller();
        return this.resizeMode;
    }

    /**
     * Sets the video stretch mode (1 or 2) and resizes the view accordingly.
     * @deprecated use {@link #setResizeMode(int)} instead
     */
    @Deprecated
    public void setVideoStretchMode(int mode) {
        threadChecker.logCaller();
        if(videoStretchMode == mode) return;
        if(mode == 1 || mode == 2) {
            videoStretchMode = mode;
            // Stretch mode 2 maps to resize mode 0 and stretch mode 1 to resize mode 3. Setting
            // the mode that is already current returns early.
            if(videoStretchMode == 2) {
                setResizeMode(0);
            } else {
                setResizeMode(3);
            }
        } else {
            Log.w(TAG, "Invalid video stretch mode : " + mode);
        }
    }

    /**
     * Gets the stretch mode
     * @deprecated use {@link #getResizeMode()} instead
     */
    @Deprecated
    public int getVideoStretchMode() {
        threadChecker.logCaller();
        return this.videoStretchMode;
    }

    /**
     * Behaves like init() with ready set to true. No listener is added and nothing is broadcast,
     * and the state argument is not read.
     */
    public void restoreState(PlaybackState state) {
        threadChecker.logCaller();
        this.released = false;
        this.initRequested = true;
        registerAllReceivers();

        reinitPlayback(true);
    }

    /**
     * Only arms the flags. Receivers are registered and playback begins in surfaceCreated.
     */
    public void prepareInit() {
        threadChecker.logCaller();
        this.released = false;
        initRequested = true;
    }

    /**
     * Makes the poster container visible and loads the image at this view's current size, which is
     * 0 by 0 before the first layout.
     */
    public void loadPoster(String url, Uri uri) {
        posterContainer.setVisibility(VISIBLE);
        posterView.setImage(url, uri, getWidth(), getHeight());
    }

    /**
     * Calls overlayView.show(). The shutter's hide() uses it.
     */
    public void stopOverlay() {
        overlayView.show();
    }

    /**
     * Ignored for non-positive sizes and after a takeover. A pixel ratio of 0 or less counts as 1.
     */
    public final void updateVideoAspectRatio(int width, int height, float pixelWidthHeightRatio) {
        if (width > 0 && height > 0) {
            if(!this.completed) {
                float aspectRatio = pixelWidthHeightRatio > 0f?
                        pixelWidthHeightRatio : 1.0f;
                // The float multiplication comes first, so no integer division happens. For
                // example, 1920 by 1080 with ratio 1 gives 1.7777778, and 720 by 576 with ratio
                // 1.3333 gives about 1.6666.
                aspectRatio = aspectRatio * width / height;
                this.videoAspectRatio = aspectRatio;
                applyAspectRatio(videoStretchMode);
            }
        }
    }

    /**
     * A null config removes any custom subtitle style. Otherwise text and background colors come
     * from the config, with invalid values falling back to CaptionStyleCompat defaults, and the
     * remaining style fields always use defaults.
     */
    public void applyCaptionStyle(CaptionConfig captionConfig) {
        if (subtitleView == null) {
            return;
        }
        if (captionConfig == null) {
            if (subtitleView.hasCustomStyle()) {
                subtitleView.clearStyle();
            }
            return;
        }
        int textColor = parseColorOrDefault(captionConfig.getTextColor(), CaptionStyleCompat.DEFAULT.foregroundColor);
        int backgroundColor = parseColorOrDefault(captionConfig.getBackgroundColor(), CaptionStyleCompat.DEFAULT.backgroundColor);
        CaptionStyleCompat styleCompat = new CaptionStyleCompat(textColor, backgroundColor, CaptionStyleCompat.DEFAULT.windowColor, CaptionStyleCompat.DEFAULT.edgeType, CaptionStyleCompat.DEFAULT.edgeColor, CaptionStyleCompat.DEFAULT.typeface);
        subtitleView.setStyle(styleCompat);
        float textSize = captionConfig.getTextSize();
        // A size of 0 keeps the subtitle view's current text size.
        if (textSize != 0.0f) {
            subtitleView.setTextSize(textSize, captionConfig.getTextSizeUnit());
        }
    }

    /**
     * Clearing initRequested first stops a later surfaceCreated from building a second player.
     */
    public final void attachPlayer(Player player, boolean ready) {
        this.initRequested = false;
        // While a Cast session with a remote media client is active, the local player is paused.
        if (DrmHelper.AppConfig.isCastEnabled(getContext())) {
            CastContext castContext = CastContext.getSharedInstance();
            if (castContext != null &&
                    castContext.getSessionManager().getCurrentCastSession() != null &&
                    castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null) {
                player.pause();
            }
        }

        this.player = player;
        player.addListener(playerListener);

        // The subtitle view and the size and watermark listeners are passed as weak references,
        // while the options listener is passed directly.
        vdoPlayer = new PlayerDelegate(
                getContext(),
                player,
                surfaceView,
                new WeakReference<>(subtitleView),
                new WeakReference<>(sizeListener),
                new WeakReference<>(watermarkListener),
                playerOptionListener
        );

        // The delegate calls back when the source is prepared, and the listeners are then told
        // whether the player is ready or buffering.
        vdoPlayer.prepareSource(instanceId, () -> notifyReadyState(player));

        // A player that is not ready yet is reported as not initialized right away. The prepare
        // callback may report it again later.
        if (!isReadyOrBuffering(player)) {
            uiHandler.post(this::notifyNotInitialized);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-adds the listener only if an earlier detach removed it.
        if (player != null && detachedFromWindow) {
            player.addListener(playerListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (player != null) {
            detachedFromWindow = true;
            player.removeListener(playerListener);
        }
    }

    /**
     * Connects asynchronously to VdoPlaybackService and attaches the resulting controller as the
     * player.
     */
    public final void connectMediaController(boolean ready) {
        SessionToken controllerToken = new SessionToken(
                getContext(),
                new ComponentName(getContext(), VdoPlaybackService.class)
        );
        ListenableFuture<MediaController> controllerFuture = new MediaController.Builder(
                getContext(),
                controllerToken
        ).buildAsync();
        // Kept so that release() can release or cancel the connection.
        mediaControllerFuture = controllerFuture;
        // With directExecutor the callback runs on whichever thread completes the future. A failed
        // connection attaches no player; it is reported to the listeners unless release()
        // cancelled it.
        Futures.addCallback(controllerFuture, new FutureCallback<MediaController>() {
            public void onConnected(MediaController controller) {
                attachPlayer(controller, ready);
            }

            @Override
            public void onSuccess(MediaController result) {
                onConnected(result);
            }

            @Override
            public void onFailure(Throwable t) {
                if (controllerFuture.isCancelled()) {
                    return;
                }
                ErrorDescription error = new ErrorDescription(6110, ErrorMessages.getMessage(6110), -1);
                for (InitializationListener l: initializationListeners) {
                    l.onInitializationFailed(VdoPlayerView.this, error);
                }
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Applies only when the app targets API 34 or higher. On a device at 34 or above, the
     * foreground media-playback permission must be granted. Otherwise it must be declared in the
     * manifest. A NameNotFoundException is only logged and counts as valid.
     */
    public final boolean checkForegroundServicePermission(Context context) {
        String message = DrmHelper.AppConfig.getConfigString(
                getContext(),
                "PLAYBACK_ERROR_MESSAGE",
                R.string.vdo_playback_permission_error
        );
        PackageManager pm = context.getPackageManager();
        boolean hasValidPermission = true;
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && pm.checkPermission(
                    Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK,
                    context.getPackageName()
            ) != PackageManager.PERMISSION_GRANTED) {
                hasValidPermission = false;
                Log.e(TAG, message);
            } else {
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_PERMISSIONS
                    );
                    String[] permissions = packageInfo.requestedPermissions;

                    if (!Arrays.asList(permissions).contains(
                            Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK
                    )) {
                        hasValidPermission = false;
                        Log.e(TAG, message);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        // Each failed check adds another centered white error TextView to this view.
        if (!hasValidPermission) {
            TextView errorMsg = new TextView(getContext());
            errorMsg.setText(DrmHelper.AppConfig.getConfigString(
                    getContext(),
                    "PLAYBACK_ERROR_MESSAGE",
                    R.string.vdo_playback_error
            ));
            errorMsg.setGravity(Gravity.CENTER);
            errorMsg.setTextColor(Color.WHITE);
            addView(errorMsg, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
        }

        return hasValidPermission;
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
        threadChecker.logCaller();
        // Values of zero or less are ignored.
        if (aspectRatio > 0) {
            this.requestedAspectRatio = aspectRatio;
            super.setAspectRatio(aspectRatio);
        }
    }

    public void setResizeMode(int mode) {
        threadChecker.logCaller();
        // Applies only on change, and keeps the video, subtitle and poster containers in the same
        // resize mode.
        if(this.resizeMode != mode) {
            this.resizeMode = mode;
            videoContainer.setResizeMode(this.resizeMode);
            subtitleContainer.setResizeMode(this.resizeMode);
            posterContainer.setResizeMode(this.resizeMode);
        }
    }

    /**
     * Null is ignored. The copy-on-write set drops duplicates and lets listeners be added while a
     * notification loop is running.
     */
    public void addInitializationListener(InitializationListener listener) {
        threadChecker.logCaller();
        if (listener != null) {
            initializationListeners.add(listener);
        }
    }

    // listeners
    public final PlaybackHost.VideoSizeListener sizeListener = this::updateVideoAspectRatio;

    // helper methods
    public final boolean isReadyOrBuffering(Player player) {
        // Buffering counts as ready. Idle and ended states do not.
        return player.getPlaybackState() == Player.STATE_READY ||
                player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    public final void notifyReadyState(Player player) {
        notifyInitialized(isReadyOrBuffering(player));
    }

    /**
     * A single no-argument event callback.
     */
    public interface Callback {
        void onEvent();
    }
}
