/*
 * Drives a VdoPlayer from an overlay of buttons, a seek bar and a caption search panel. setPlayer
 * registers eventListener and starts a loop on the main thread that refreshes the bar every 500
 * ms. Player events record the init params, play state, chapters and speed options, and the
 * buttons and seek marks are rebuilt from those fields. Option buttons open a PlayerOptionsSheet
 * through the activity's FragmentManager, and the chosen item comes back to optionListener tagged
 * with its view type. Actions the host must carry out go to Listener, and setPlayer(null) detaches
 * the player and gives up audio focus.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.controls.AudioFocusHelper;
import com.ralronia.aegis.core.controls.PlaybackListener;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.ui.view.VdoParamsGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Controls over a {@link VdoPlayer}: play and pause, a seek bar with chapter and clip marks, speed,
 * quality, audio and caption choices in {@link PlayerOptionsSheet}, caption search, full screen,
 * lock, and audio focus. A tap on the view shows or hides the controls.
 */
public abstract class VdoPlayerBaseControlView extends FrameLayout {

    /**
     * Told of the actions that the hosting fragment carries out.
     */
    public interface Listener {
        /**
         * Each method defaults to doing nothing, so a listener implements only the actions it
         * needs.
         */
        default void onFullscreenAction(boolean enter) {
        }

        default void onSaveOfflineRequested(@Nullable VdoInitParams params) {
        }

        default void onDownloadsRequested(@Nullable String currentMediaId) {
        }
    }

    /**
     * An audio or video track with the label shown for it in the options sheet.
     */
    public static class TrackHolder implements Serializable {
        public final String label;
        /**
         * Transient: only the label survives Java serialization, and a deserialized holder has a
         * null track.
         */
        public final transient Track track;

        public TrackHolder(String label, Track track) {
            this.label = label;
            this.track = track;
        }

        @NonNull
        @Override
        public String toString() {
            return label;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TrackHolder)) return false;
            TrackHolder other = (TrackHolder) o;
            return Objects.equals(label, other.label) && Objects.equals(track, other.track);
        }

        @Override
        public int hashCode() {
            // Hashes only the label; holders that are equal share a label, so this agrees with
            // equals, which also compares the tracks.
            return label != null ? label.hashCode() : 0;
        }
    }

    // options sheet view types
    private static final int SPEED = 1, CHAPTERS = 2, AUDIO = 3, CAPTIONS = 4, QUALITY = 6;
    /**
     * Used when the player option gives no speeds; showSpeedOptions matches playbackSpeed against
     * these boxed Floats with equals.
     */
    private static final Float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};

    private VdoPlayer player;
    private Listener listener;
    private VdoParamsGenerator vdoParamsGenerator;
    private VdoInitParams initParams;
    private final AudioFocusHelper audioFocusHelper;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean controlsShown = true;
    private boolean locked;
    private boolean fullscreen;
    /**
     * True while the thumb is being dragged, so that the progress loop does not move it.
     */
    private boolean userSeeking;
    /**
     * Copies of the player's state, seeded in setPlayer and updated by onPlayerStateChanged.
     */
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private float playbackSpeed = 1f;
    /**
     * The duration the bar is set to: 0 until a duration is known and again after each new media,
     * which makes the next tick set the maximum and the marks.
     */
    private long shownDuration;
    private ArrayList<Chapter> chapters = new ArrayList<>();
    private Float[] speeds = SPEEDS;
    /**
     * The quality holder picked last, kept so the sheet can mark it next time; null means Auto.
     */
    private TrackHolder selectedQuality;
    /**
     * Replaced for each loaded media by onMediaLoaded.
     */
    private SubtitleCueAdapter cueAdapter;

    private final View loadingView, controls, errorContainer, searchPanel;
    private final TextView playPauseButton, positionText, durationText, fullscreenButton, lockButton;
    private final TextView speedButton, qualityButton, audioButton, captionsButton, chaptersButton;
    private final TextView searchButton, saveOfflineButton, downloadsButton, errorText;
    private final CustomAppCompatSeekbar seekBar;
    private final EditText searchInput;
    private final AppCompatTextView searchError;
    private final RecyclerView searchResults;

    public VdoPlayerBaseControlView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.vdo_player_control_view, this, true);
        loadingView = findViewById(R.id.vdo_loading);
        controls = findViewById(R.id.vdo_controls);
        errorContainer = findViewById(R.id.vdo_error_container);
        searchPanel = findViewById(R.id.vdo_search_panel);
        playPauseButton = findViewById(R.id.vdo_play_pause);
        positionText = findViewById(R.id.vdo_position);
        durationText = findViewById(R.id.vdo_duration);
        fullscreenButton = findViewById(R.id.vdo_fullscreen_button);
        lockButton = findViewById(R.id.vdo_lock_button);
        speedButton = findViewById(R.id.vdo_speed_button);
        qualityButton = findViewById(R.id.vdo_quality_button);
        audioButton = findViewById(R.id.vdo_audio_button);
        captionsButton = findViewById(R.id.vdo_captions_button);
        chaptersButton = findViewById(R.id.vdo_chapters_button);
        searchButton = findViewById(R.id.vdo_search_button);
        saveOfflineButton = findViewById(R.id.vdo_save_offline_button);
        downloadsButton = findViewById(R.id.vdo_downloads_button);
        errorText = findViewById(R.id.vdo_error_text);
        seekBar = findViewById(R.id.vdo_seek_bar);
        searchInput = findViewById(R.id.vdo_search_input);
        searchError = findViewById(R.id.vdo_search_error);
        searchResults = findViewById(R.id.vdo_search_results);

        audioFocusHelper = new AudioFocusHelper(context, this::onAudioFocusChange);
        cueAdapter = new SubtitleCueAdapter(context, false, 0, 0, this::onCueSelected);
        searchResults.setLayoutManager(new LinearLayoutManager(context));
        searchResults.setAdapter(cueAdapter);
        seekBar.setSeekBarChangeListener(seekListener);
        // Stays disabled until updateProgress sees a positive duration.
        seekBar.setEnabled(false);

        // A tap anywhere on the view not taken by a child shows or hides the controls.
        setOnClickListener(v -> toggleControls());
        playPauseButton.setOnClickListener(v -> togglePlayback());
        fullscreenButton.setOnClickListener(v -> {
            // Only asks the listener for the opposite state; the label changes when
            // setFullscreenState is called back.
            if (listener != null) listener.onFullscreenAction(!fullscreen);
        });
        lockButton.setOnClickListener(v -> setLocked(!locked));
        speedButton.setOnClickListener(v -> showSpeedOptions());
        qualityButton.setOnClickListener(v -> showQualityOptions());
        audioButton.setOnClickListener(v -> showAudioOptions());
        captionsButton.setOnClickListener(v -> showCaptionOptions());
        chaptersButton.setOnClickListener(v -> showOptions(CHAPTERS, null, chapters));
        searchButton.setOnClickListener(v -> searchPanel.setVisibility(
                searchPanel.getVisibility() == VISIBLE ? GONE : VISIBLE));
        findViewById(R.id.vdo_search_close).setOnClickListener(v -> searchPanel.setVisibility(GONE));
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action of the keyboard runs a search.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            searchCaptions(v.getText().toString());
            return true;
        });
        saveOfflineButton.setOnClickListener(v -> {
            // Passes the params recorded from the last load event, or null before any.
            if (listener != null) listener.onSaveOfflineRequested(initParams);
        });
        downloadsButton.setOnClickListener(v -> {
            MediaInfo mediaInfo = player != null ? player.getMediaInfo() : null;
            if (listener != null) listener.onDownloadsRequested(mediaInfo != null ? mediaInfo.mediaId : null);
        });
        findViewById(R.id.vdo_retry_button).setOnClickListener(v -> retry());
    }

    /**
     * The player these controls drive; null detaches them.
     */
    public void setPlayer(@Nullable VdoPlayer player) {
        // Unregistering from the old player first keeps its events from updating this view.
        if (this.player != null) {
            this.player.removeEventListener(eventListener);
        }
        this.player = player;
        // Drops any pending tick, so that at most one update loop runs after the switch.
        handler.removeCallbacks(progressUpdater);
        if (player == null) {
            // Detaching gives up audio focus and does not restart the loop.
            audioFocusHelper.abandonFocus();
            return;
        }
        player.addEventListener(eventListener);
        // Seeds the play state from the new player, since events only report later changes.
        playWhenReady = player.isPlaying();
        playbackState = player.getPlaybackState();
        updatePlayPause();
        updateButtons();
        handler.post(progressUpdater);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
        // Save offline and downloads are shown only when there is a listener to carry them out.
        saveOfflineButton.setVisibility(listener != null ? VISIBLE : GONE);
        downloadsButton.setVisibility(listener != null ? VISIBLE : GONE);
    }

    /**
     * Gives the init params that the retry button loads; without it the last params are loaded
     * again.
     */
    public void setVdoParamsGenerator(@Nullable VdoParamsGenerator vdoParamsGenerator) {
        this.vdoParamsGenerator = vdoParamsGenerator;
    }

    public void setFullscreenState(boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenButton.setText(fullscreen ? R.string.vdo_exit_fullscreen : R.string.vdo_fullscreen);
    }

    /**
     * While a double-tap seek runs, the controls are kept out of the way of its overlay.
     */
    public void setSeekGestureInProgress(boolean inProgress) {
        // False does nothing; the controls stay hidden until the next tap.
        if (inProgress) {
            hideControls();
        }
    }

    public boolean isControlsLocked() {
        return locked;
    }

    public boolean isAdPlaying() {
        return false;
    }

    /**
     * Always false here, so updateProgress enables the bar whenever a duration is known.
     */
    public boolean isLive() {
        return false;
    }

    public boolean isSeekEnabled() {
        return seekBar.isEnabled();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again restarts the loop only when it has a player.
        if (player != null) {
            handler.post(progressUpdater);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(progressUpdater);
    }

    private void toggleControls() {
        if (controlsShown) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void showControls() {
        controlsShown = true;
        lockButton.setVisibility(VISIBLE);
        // The lock button stays visible while locked so that it can unlock; the rest stays hidden.
        controls.setVisibility(locked ? GONE : VISIBLE);
    }

    private void hideControls() {
        controlsShown = false;
        lockButton.setVisibility(GONE);
        controls.setVisibility(GONE);
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
        lockButton.setText(locked ? R.string.vdo_unlock : R.string.vdo_lock);
        showControls();
    }

    private void togglePlayback() {
        if (player == null) return;
        // An ended player counts as not playing, so the press seeks to 0 and plays again.
        if (playWhenReady && playbackState != Player.STATE_ENDED) {
            player.setPlayWhenReady(false);
        } else {
            if (playbackState == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.setPlayWhenReady(true);
        }
    }

    private void retry() {
        // The generator is asked on each retry; without it the params come from the last
        // onLoading, onMediaLoaded or onLoadError.
        VdoInitParams params = vdoParamsGenerator != null ? vdoParamsGenerator.generateParams() : initParams;
        // With no player or no params, the error stays on screen.
        if (player == null || params == null) return;
        errorContainer.setVisibility(GONE);
        player.load(params);
    }

    private void updatePlayPause() {
        // Buffering still counts as playing for the button while the spinner shows; idle and ended
        // show play.
        boolean playing = playWhenReady && playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE;
        playPauseButton.setText(playing ? R.string.vdo_pause : R.string.vdo_play);
        loadingView.setVisibility(playbackState == Player.STATE_BUFFERING ? VISIBLE : GONE);
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself every 500 ms until removed by setPlayer or detach.
            handler.postDelayed(this, 500);
        }
    };

    private void updateProgress() {
        if (player == null) return;
        long duration = player.getDuration();
        // The maximum, the duration text and the marks are set only when a new positive duration
        // appears.
        if (duration > 0 && duration != shownDuration) {
            shownDuration = duration;
            seekBar.setMax((int) duration);
            durationText.setText(formatTime(duration));
            updateSeekBarMarks();
        }
        seekBar.setEnabled(shownDuration > 0 && !isLive());
        // While dragging, position and buffer updates are skipped so the thumb stays where the
        // user holds it.
        if (!userSeeking) {
            long position = player.getCurrentPosition();
            seekBar.setProgress((int) position);
            seekBar.setSecondaryProgress((int) player.getBufferedPosition());
            positionText.setText(formatTime(position));
        }
    }

    /**
     * Chapter marks, and the clip marks when the clip is not cut out by the player (clipping off)
     * so that the bar spans the whole video.
     */
    private void updateSeekBarMarks() {
        if (shownDuration <= 0) return;
        seekBar.setChapters(chapters, shownDuration);
        if (initParams != null) {
            // For example, autoPlay true, or clipStart 0 with clipEnd Integer.MAX_VALUE, gives no
            // clip marks; clipStart 10000 with autoPlay false gives marks.
            boolean noMarks = initParams.autoPlay
                    || (initParams.clipStart == 0 && initParams.clipEnd >= Integer.MAX_VALUE);
            seekBar.setClipState(shownDuration, initParams.clipStart, initParams.clipEnd, noMarks, Color.YELLOW);
        }
    }

    private void updateButtons() {
        Track[] tracks = player != null ? player.getAvailableTracks() : null;
        int audio = 0, video = 0, captions = 0;
        if (tracks != null) {
            // Counts the tracks of types 1, 2 and 3, the types the audio, quality and caption
            // sheets list.
            for (Track track : tracks) {
                if (track.type == 1) audio++;
                else if (track.type == 2) video++;
                else if (track.type == 3) captions++;
            }
        }
        speedButton.setVisibility(player != null ? VISIBLE : GONE);
        // Audio choice needs two or more tracks, while quality, captions and search need just one.
        audioButton.setVisibility(audio > 1 ? VISIBLE : GONE);
        qualityButton.setVisibility(video > 0 ? VISIBLE : GONE);
        captionsButton.setVisibility(captions > 0 ? VISIBLE : GONE);
        searchButton.setVisibility(captions > 0 ? VISIBLE : GONE);
        chaptersButton.setVisibility(chapters.isEmpty() ? GONE : VISIBLE);
    }

    private final CustomAppCompatSeekbar.SeekListener seekListener = new CustomAppCompatSeekbar.SeekListener() {
        @Override
        public void onProgressChanged(CustomAppCompatSeekbar seekBar, int progress, boolean fromUser) {
            // The time text follows the drag, but the seek waits for release.
            if (fromUser) {
                positionText.setText(formatTime(progress));
            }
        }

        @Override
        public void onTrackingStarted(CustomAppCompatSeekbar seekBar, int position) {
            userSeeking = true;
        }

        @Override
        public void onTrackingStopped(CustomAppCompatSeekbar seekBar, int position) {
            userSeeking = false;
            if (player != null) {
                // The player seeks once, to where the thumb was released.
                player.seekTo(position);
            }
        }

        @Override
        public void onFocusLost() {
            // Ends the drag without a seek; the next tick puts the thumb back at the playing
            // position.
            userSeeking = false;
        }
    };

    private void onAudioFocusChange(int focusChange) {
        if (player == null) return;
        // Transient losses and other focus changes leave playback as it is.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            player.setPlayWhenReady(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            player.setPlayWhenReady(false);
        }
    }

    private void searchCaptions(String query) {
        if (player == null) return;
        // Old results are cleared before the new search so that they are not mixed.
        cueAdapter.clearCues();
        // The callback fills the adapter or shows its message in searchError.
        player.searchSubtitles(query, new SubtitleSearchCallback(searchError, cueAdapter, this));
    }

    private void onCueSelected(SubtitleCue cue) {
        if (player != null) {
            player.seekTo(cue.getStartTime());
        }
    }

    // options sheet

    private void showSpeedOptions() {
        // Exact Float match: speed 1.0 in the default list gives index 2, and a speed missing from
        // the list gives no selection.
        int selected = Arrays.asList(speeds).indexOf(playbackSpeed);
        showOptions(SPEED, selected >= 0 ? String.valueOf(selected) : null, new ArrayList<>(Arrays.asList(speeds)));
    }

    private void showAudioOptions() {
        if (player == null) return;
        ArrayList<TrackHolder> items = new ArrayList<>();
        for (Track track : player.getAvailableTracks()) {
            if (track.type == 1) {
                // Uses the localized language name, or the track label as text when there is no
                // language.
                String label = track.language != null ? DrmHelper.localizedName(getContext(), track.language)
                        : String.valueOf(track.label);
                items.add(new TrackHolder(label, track));
            }
        }
        showOptions(AUDIO, selectedIndex(items, 1), items);
    }

    private void showQualityOptions() {
        if (player == null) return;
        ArrayList<TrackHolder> items = new ArrayList<>();
        // Auto is item 0; video tracks are labelled by their shorter side, so 1920x1080 and
        // 1080x1920 both give "1080p".
        items.add(new TrackHolder(getContext().getString(R.string.vdo_auto), Track.AUTO));
        for (Track track : player.getAvailableTracks()) {
            if (track.type == 2) {
                items.add(new TrackHolder(Math.min(track.width, track.height) + "p", track));
            }
        }
        // Matched by label and track; a holder not found gives -1, which becomes 0 and marks Auto.
        int selected = selectedQuality != null ? items.indexOf(selectedQuality) : 0;
        showOptions(QUALITY, String.valueOf(Math.max(selected, 0)), items);
    }

    private void showCaptionOptions() {
        if (player == null) return;
        ArrayList<String> items = new ArrayList<>();
        for (Track track : player.getAvailableTracks()) {
            if (track.type == 3) {
                // Languages are listed as text, so a track without one appears as "null".
                items.add(String.valueOf(track.language));
            }
        }
        Track selected = selectedTrack(3);
        // Marks the first item with the selected language, or nothing when captions are off.
        int index = selected != null ? items.indexOf(String.valueOf(selected.language)) : -1;
        showOptions(CAPTIONS, index >= 0 ? String.valueOf(index) : null, items);
    }

    @Nullable
    private String selectedIndex(ArrayList<TrackHolder> items, int type) {
        Track selected = selectedTrack(type);
        for (int i = 0; i < items.size(); i++) {
            // Returns the index as text for the sheet, or null when no item holds the selected
            // track.
            if (items.get(i).track.equals(selected)) return String.valueOf(i);
        }
        return null;
    }

    @Nullable
    private Track selectedTrack(int type) {
        // Callers check player first; CAPTIONS_OFF is skipped, so with captions off nothing is
        // returned.
        for (Track track : player.getSelectedTracks()) {
            if (track.type == type && track != Track.CAPTIONS_OFF) return track;
        }
        return null;
    }

    private void showOptions(int viewType, @Nullable String selected, ArrayList<?> items) {
        FragmentManager fragmentManager = findFragmentManager();
        // Without a FragmentActivity behind the context, no sheet opens.
        if (fragmentManager == null) return;
        PlayerOptionsSheet sheet = PlayerOptionsSheet.Factory.newInstance(viewType, selected, items);
        sheet.setActionCallBack(optionListener);
        sheet.show(fragmentManager, "PlayerOptionsSheet");
    }

    @Nullable
    private FragmentManager findFragmentManager() {
        Context context = getContext();
        // Unwraps the context chain, since the view's context may be a wrapper around the
        // activity, and stops at the first context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return ((FragmentActivity) context).getSupportFragmentManager();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private final PlaybackListener optionListener = (payload, position, viewType) -> {
        // The payload's type depends on viewType: Float for speed, Chapter, TrackHolder for audio
        // and quality, and text for captions.
        if (player == null || viewType == null) return;
        switch (viewType) {
            case SPEED:
                playbackSpeed = (Float) payload;
                player.setPlaybackSpeed(playbackSpeed);
                break;
            case CHAPTERS:
                String start = ((Chapter) payload).getStartTime();
                // The start is in seconds as text: "90.5" gives a seek to 90500 ms.
                player.seekTo((long) (Double.parseDouble(start) * 1000));
                break;
            case AUDIO:
                player.selectTracks(new Track[]{((TrackHolder) payload).track});
                break;
            case QUALITY:
                selectedQuality = (TrackHolder) payload;
                // Remembered so the next quality sheet marks this holder.
                player.selectTracks(new Track[]{selectedQuality.track});
                break;
            case CAPTIONS:
                // a tap on the language shown now turns captions off
                Track current = selectedTrack(3);
                if (current != null && payload.equals(String.valueOf(current.language))) {
                    player.selectTracks(new Track[]{Track.CAPTIONS_OFF});
                    break;
                }
                // Selects the first caption track whose language matches the chosen text.
                for (Track track : player.getAvailableTracks()) {
                    if (track.type == 3 && payload.equals(String.valueOf(track.language))) {
                        player.selectTracks(new Track[]{track});
                        break;
                    }
                }
                break;
        }
    };

    private static String formatTime(long millis) {
        // Negative input counts as 0: 3,725,000 ms gives "1:02:05", 65,000 ms gives "01:05" and -5
        // gives "00:00".
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void showError(ErrorDescription error) {
        loadingView.setVisibility(GONE);
        // A null error shows an empty message.
        errorText.setText(error != null ? error.getDescription() : "");
        errorContainer.setVisibility(VISIBLE);
    }

    private final VdoPlayer.PlaybackEventListener eventListener = new VdoPlayer.PlaybackEventListener() {
        @Override
        public void onLoading(VdoInitParams params) {
            // Recorded so that save offline and retry use the params now loading.
            initParams = params;
            errorContainer.setVisibility(GONE);
            loadingView.setVisibility(VISIBLE);
        }

        @Override
        public void onMediaLoaded(VdoInitParams params) {
            initParams = params;
            errorContainer.setVisibility(GONE);
            // Resetting to 0 makes the next tick set the bar's maximum and marks for this media.
            shownDuration = 0;
            // A new adapter built with this media's autoPlay and clip values replaces the old one
            // and its results.
            cueAdapter = new SubtitleCueAdapter(getContext(), params.autoPlay, params.clipStart, params.clipEnd,
                    VdoPlayerBaseControlView.this::onCueSelected);
            searchResults.setAdapter(cueAdapter);
            updateButtons();
        }

        @Override
        public void onPlaybackStarted(VdoInitParams params) {
        }

        @Override
        public void onSeek(long targetPos) {
        }

        @Override
        public void onPositionChanged(long position) {
        }

        @Override
        public void onLoadError(VdoInitParams params, ErrorDescription error) {
            // Recorded so that retry loads the params that failed.
            initParams = params;
            showError(error);
        }

        @Override
        public void onError(VdoInitParams params, ErrorDescription error) {
            showError(error);
        }

        @Override
        public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
            updateButtons();
        }

        @Override
        public void onTimelineChanged(VdoTimeLine timeline, int reason) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            VdoPlayerBaseControlView.this.playWhenReady = playWhenReady;
            VdoPlayerBaseControlView.this.playbackState = playbackState;
            updatePlayPause();
            // Focus is asked for only while actually playing; a pause keeps it, and only the end
            // gives it up.
            if (playWhenReady && playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
                audioFocusHelper.requestFocus();
            } else if (playbackState == Player.STATE_ENDED) {
                audioFocusHelper.abandonFocus();
            }
        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
            // Keeps the speed sheet's selection in step with speed changes from elsewhere.
            playbackSpeed = speed;
        }

        @Override
        public void onPlayerOptionChanged(PlayerOption playerOption) {
            // Chapters are replaced as a whole; a null option or null chapters leave the list
            // empty.
            chapters = new ArrayList<>();
            if (playerOption != null && playerOption.getChapters() != null) {
                for (Object chapter : playerOption.getChapters()) {
                    chapters.add((Chapter) chapter);
                }
            }
            // the speeds the video's player config offers, else the default ones
            List<Double> options = playerOption != null && playerOption.getPlayerConfig() != null
                    ? playerOption.getPlayerConfig().getSettings().getSpeedOptions() : new ArrayList<>();
            // With options [1.0, 1.5] from the config, speeds becomes {1f, 1.5f}; an empty list
            // keeps SPEEDS and the loop does not run.
            speeds = options.isEmpty() ? SPEEDS : new Float[options.size()];
            for (int i = 0; i < options.size(); i++) {
                speeds[i] = options.get(i).floatValue();
            }
            // Chapter and speed changes redraw the seek marks and update the chapters button.
            updateSeekBarMarks();
            updateButtons();
        }
    };
}
