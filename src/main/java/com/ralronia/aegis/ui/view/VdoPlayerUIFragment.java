/*
 * Shows a video player with a control layer over it, and keeps the aspect ratio, resize mode and
 * init request in fields so that setters and initialize called before the view exists still take
 * effect in onCreateView. initialize leads to playerView.init(playerListener); when the player is
 * ready it is stored, given to the controls when they are shown, and passed on to the caller's
 * listener. Full screen is changed only through setFullscreen, which both the public methods and
 * onBackPressed use. When controls are shown, touch gestures on them zoom the video or seek it in
 * one-second steps.
 */
package com.ralronia.aegis.ui.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.controls.DownloadsSheetFragment;
import com.ralronia.aegis.core.controls.OptionSelectorDialog;
import com.ralronia.aegis.core.controls.PlayerGestureDetector;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;

/**
 * A fragment that holds a {@link VdoPlayerView} with a {@link VdoPlayerControlView} over it. The
 * argument "showControls" (default true) shows the controls and their gestures. From the controls
 * it opens the save-offline dialog and the downloads sheet, and it enters and exits full screen.
 */
public class VdoPlayerUIFragment extends Fragment {

    /**
     * Gives the id under which a video is saved offline.
     */
    public interface OnSaveOfflineListener {
        String resolveOfflineId(String videoId);
    }

    /**
     * Gives the id under which a video is saved offline; used in place of
     * {@link OnSaveOfflineListener} when both are set.
     */
    public interface OnSaveOfflineListenerV2 {
        String resolveOfflineId(String videoId);
    }

    private VdoPlayerView playerView;
    private VdoPlayerControlView controlView;
    private VdoPlayer player;
    private PlayerHost.InitializationListener initializationListener;
    /**
     * Stays true after initialize, so every later onCreateView, including one for a recreated
     * view, runs playerView.init again.
     */
    private boolean initRequested;
    private FullScreenActionListener fullScreenActionListener;
    private OnSaveOfflineListener saveOfflineListener;
    private OnSaveOfflineListenerV2 saveOfflineListenerV2;
    /**
     * Read from the arguments in onCreateView; playerListener checks it before handing the player
     * to the controls.
     */
    private boolean showControls = true;
    private boolean fullscreen;
    /**
     * Kept so that values set before the view exists are applied in onCreateView; resizeMode is
     * also what a zoom-out gesture goes back to.
     */
    private float aspectRatio;
    private int resizeMode;

    public VdoPlayerUIFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.vdo_player_ui_fragment, container, false);
        playerView = root.findViewById(R.id.vdo_player_view);
        controlView = root.findViewById(R.id.vdo_control_view);
        playerView.setAspectRatio(aspectRatio);
        playerView.setResizeMode(resizeMode);
        controlView.setListener(new UiFragmentListener(this));
        controlView.setFullscreenState(fullscreen);

        Bundle arguments = getArguments();
        // Missing arguments count the same as a missing key: the controls are shown.
        showControls = arguments == null || arguments.getBoolean("showControls", true);
        if (showControls) {
            RelativeLayout overlay = root.findViewById(R.id.vdo_seek_overlay);
            TextView forwardText = root.findViewById(R.id.vdo_forward_text);
            TextView rewindText = root.findViewById(R.id.vdo_rewind_text);
            // Only a control view that is shown gets the gesture detector, which reports zooms and
            // seeks to gestureCallback.
            controlView.setOnTouchListener(new PlayerGestureDetector(requireActivity(), controlView,
                    overlay, forwardText, rewindText, gestureCallback));
        } else {
            controlView.setVisibility(View.GONE);
        }

        // initialize may have run before the view existed; its init is started here.
        if (initRequested) {
            playerView.init(playerListener);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // setPlayer(null) removes the controls' event listener and gives up audio focus before the
        // views are dropped; player is cleared so that late gesture seeks do nothing.
        controlView.setPlayer(null);
        playerView.release();
        controlView = null;
        playerView = null;
        player = null;
    }

    /**
     * Starts the player; the listener is told when it is ready.
     */
    public void initialize(PlayerHost.InitializationListener listener) {
        initializationListener = listener;
        initRequested = true;
        // Without a view, the init waits for onCreateView.
        if (playerView != null) {
            playerView.init(playerListener);
        }
    }

    public void setFullscreenActionListener(FullScreenActionListener listener) {
        fullScreenActionListener = listener;
    }

    public void setOnSaveOfflineListener(OnSaveOfflineListener listener) {
        saveOfflineListener = listener;
    }

    public void setOnSaveOfflineListenerV2(OnSaveOfflineListenerV2 listener) {
        saveOfflineListenerV2 = listener;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (playerView != null) {
            playerView.setAspectRatio(aspectRatio);
        }
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        if (playerView != null) {
            playerView.setResizeMode(resizeMode);
        }
    }

    public void enterFullScreen() {
        setFullscreen(true);
    }

    public void exitFullScreen() {
        setFullscreen(false);
    }

    /**
     * Leaves full screen if on; returns whether the back press was used.
     */
    public boolean onBackPressed() {
        if (fullscreen) {
            exitFullScreen();
            return true;
        }
        return false;
    }

    /**
     * The listener may handle full screen itself by returning true; otherwise the activity turns
     * to landscape and hides the system bars.
     */
    private void setFullscreen(boolean expand) {
        // The flag and the controls' button change before the listener is asked, so onBackPressed
        // sees full screen even when the listener handles it.
        fullscreen = expand;
        if (controlView != null) {
            controlView.setFullscreenState(expand);
        }
        // A listener that returns true skips every orientation and system bar change below.
        if (fullScreenActionListener != null && fullScreenActionListener.onFullScreenAction(expand)) {
            return;
        }
        Activity activity = getActivity();
        // When detached, only the flag and the controls are updated.
        if (activity == null) {
            return;
        }
        // Entering follows the sensor to either landscape side; leaving sets the unspecified
        // orientation, not the one that was set before.
        activity.setRequestedOrientation(expand ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        if (expand) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    void showSaveOfflineDialog(@Nullable VdoInitParams params) {
        if (params == null) {
            return;
        }
        // Uses the otp, or otpToken when the otp is null.
        String otp = params.otp != null ? params.otp : params.otpToken;
        // The dialog gets both offline-id listeners and reports the chosen options back through
        // onDownloadRequested.
        new OptionSelectorDialog(otp, params.extraToken, null, this::onDownloadRequested,
                saveOfflineListenerV2, saveOfflineListener)
                .show(getChildFragmentManager(), "OptionSelectorDialog");
    }

    void showDownloadsSheet(@Nullable String currentMediaId) {
        DownloadsSheetFragment sheet = new DownloadsSheetFragment();
        Bundle arguments = new Bundle();
        // The media id may be null when nothing is loaded.
        arguments.putString("current_playing_media_id", currentMediaId);
        sheet.setArguments(arguments);
        sheet.show(getChildFragmentManager(), "DownloadsSheetFragment");
    }

    private void onDownloadRequested(@NonNull DownloadOptions downloadOptions, int[] selectedOptionIndices,
                                     boolean hasCustomMediaId) {
        // The selected indices choose from the offered options; the download manager for this
        // context starts the request built from them.
        DownloadSelections selections = new DownloadSelections(downloadOptions, selectedOptionIndices);
        VdoDownloadManager.getInstance(requireContext())
                .startDownload(new DownloadRequest.Builder(selections).build());
    }

    private final PlayerHost.InitializationListener playerListener = new PlayerHost.InitializationListener() {
        @Override
        public void onPlayerReady(PlayerHost host, VdoPlayer vdoPlayer, boolean ready) {
            // Stored for the gesture seeks before the caller is told.
            player = vdoPlayer;
            // without controls the host drives the player (and its audio focus) itself
            if (controlView != null && showControls) {
                controlView.setPlayer(vdoPlayer);
            }
            if (initializationListener != null) {
                initializationListener.onPlayerReady(host, vdoPlayer, ready);
            }
        }

        @Override
        public void onInitializationFailed(PlayerHost host, ErrorDescription error) {
            if (initializationListener != null) {
                initializationListener.onInitializationFailed(host, error);
            }
        }

        @Override
        public void onInitialized() {
            if (initializationListener != null) {
                initializationListener.onInitialized();
            }
        }
    };

    private final PlayerGestureDetector.PlayerGestureCallback gestureCallback =
            new PlayerGestureDetector.PlayerGestureCallback() {
        @Override
        public void onZoomIn() {
            if (playerView != null) {
                // Zooming in sets mode 4, and zooming out returns to the mode the host set, not to
                // whatever mode was in use before.
                playerView.setResizeMode(4);
            }
        }

        @Override
        public void onZoomOut() {
            if (playerView != null) {
                playerView.setResizeMode(resizeMode);
            }
        }

        @Override
        public void onSeek(int direction) {
            if (player != null) {
                // Each step is one second times direction, floored at zero: at 500 ms, direction
                // -1 gives max(0, -500) = 0.
                player.seekTo(Math.max(0, player.getCurrentPosition() + direction * 1000L));
            }
        }

        @Override
        public void onSeekComplete() {
        }
    };
}
