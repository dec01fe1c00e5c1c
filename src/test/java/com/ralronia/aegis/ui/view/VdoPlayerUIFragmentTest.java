/*
 * Runs VdoPlayerUIFragment inside a Robolectric activity on the stub server and drives it as a
 * user would. setUp adds the fragment and initializes it with a listener that keeps the VdoPlayer
 * handed to onPlayerReady. It then fakes the surface the player view waits for and waits for that
 * player. tearDown destroys the activity, clears the playback session and resets the offline
 * singletons. Helpers find views, send touches through the main looper, read list rows, and open
 * the options sheet and the save-offline dialog. Tests cover controls, layout at three widths,
 * load errors, full screen, watermarks, downloads and caption search.
 */
package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.Player;
import androidx.media3.common.StreamKey;
import androidx.media3.common.TrackSelectionOverride;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralronia.aegis.R;
import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.controls.DownloadsSheetFragment;
import com.ralronia.aegis.core.controls.OptionSelectorDialog;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OfflineTestSupport;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.ui.view.internal.CustomAppCompatSeekbar;
import com.ralronia.aegis.ui.view.internal.PlayerOptionsSheet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The player UI fragment in an activity, over the player of the server replacement's videos. */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerUIFragmentTest {

    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private VdoPlayerUIFragment fragment;
    /**
     * Set by the onPlayerReady callback and null until then, which is what setUp waits on.
     */
    private VdoPlayer player;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.addDecoders();
        OfflineTestSupport.initWorkManager();
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() creates the activity, so the fragment's
        // MaterialComponents widgets inflate under a matching theme.
        controller.get().setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar);
        activity = controller.setup().get();
        fragment = new VdoPlayerUIFragment();
        // commitNow attaches the fragment and creates its view at once, which initialize and the
        // surface lookup below need.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onPlayerReady(PlayerHost host, VdoPlayer vdoPlayer, boolean ready) {
                player = vdoPlayer;
            }

            @Override
            public void onInitializationFailed(PlayerHost host, com.ralronia.aegis.media.ErrorDescription e) {
            }

            @Override
            public void onInitialized() {
            }
        });
        // Robolectric creates no surface by itself: the player view is told its surface exists
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(find(fragment.requireView(), SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        TestServer.idleUntil(() -> player != null);
    }

    /** The app closes the activity and ends the shared player and download singletons, which would outlive the test. */
    @After
    public void tearDown() throws Exception {
        // The player view is looked up before destroy, while the fragment still has its view.
        VdoPlayerView playerView = view(R.id.vdo_player_view);
        controller.destroy();
        playerView.clearPlaybackSession();
        // Idling runs whatever the destroy and the clear posted to the main looper before the
        // offline state is reset.
        shadowOf(Looper.getMainLooper()).idle();
        OfflineTestSupport.reset();
    }

    private void loadV1() throws Exception {
        player.load(new VdoInitParams.Builder().setOtp("v1-otp").setPlaybackInfo(VdoUtils.encodeVideoId("v1")).build());
        // Also waiting for the seek bar to be enabled lets tests that touch it start right away.
        TestServer.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY && view(R.id.vdo_seek_bar).isEnabled());
    }

    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    /**
     * Depth-first search: returns the view itself if it has the type, otherwise the first match
     * among its descendants in child order, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Sends a single-pointer event with equal down and event times, then moves the main looper 60
     * ms so handlers posted by the event run and successive taps are spaced in time.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    /**
     * Sends two down-and-up pairs at the given fraction of the width and half the height; with 60
     * ms after each event, the second tap starts 120 ms after the first.
     */
    private static void doubleTap(View view, float xFraction) {
        for (int tap = 0; tap < 2; tap++) {
            touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * xFraction, view.getHeight() / 2f);
            touch(view, MotionEvent.ACTION_UP, view.getWidth() * xFraction, view.getHeight() / 2f);
        }
    }

    /** Lays out a list and returns the texts of the rows' views with the id. */
    private static List<String> rows(RecyclerView list, int textId) {
        // Measuring with 0, an unspecified size, and laying out at 1000 by 2000 px makes the list
        // bind and attach its rows; only rows that fit in that height are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Opens the options sheet of a button, taps the row with the text and returns the rows' texts. */
    private List<String> chooseOption(int buttonId, String choice) {
        view(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is shown by the activity's fragment manager, not by the fragment's child
        // manager, under this tag.
        PlayerOptionsSheet sheet = (PlayerOptionsSheet) activity.getSupportFragmentManager().findFragmentByTag("PlayerOptionsSheet");
        RecyclerView list = sheet.requireView().findViewById(R.id.A);
        List<String> texts = rows(list, R.id.j0);
        // A choice not in the list gives index -1, so getChildAt returns null and the click fails
        // with an exception.
        list.getChildAt(texts.indexOf(choice)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return texts;
    }

    /** Taps "Save offline" and returns the dialog once it lists the options of the video. */
    private OptionSelectorDialog openSaveOfflineDialog() {
        view(R.id.vdo_save_offline_button).performClick();
        // Running the pending transaction makes the dialog findable by its tag right after the
        // click.
        fragment.getChildFragmentManager().executePendingTransactions();
        OptionSelectorDialog dialog = (OptionSelectorDialog) fragment.getChildFragmentManager().findFragmentByTag("OptionSelectorDialog");
        // The rows appear only once the dialog has received the video's options, which arrive
        // asynchronously.
        TestServer.idleUntil(() -> dialog.binding.firstRadioGroup.getChildCount() > 0);
        return dialog;
    }

    /** Chooses a row of the dialog and downloads it; returns the download service's start. */
    private Intent download(OptionSelectorDialog dialog, int row) {
        dialog.binding.firstRadioGroup.getChildAt(row).performClick();
        // The button starts the download of the checked row.
        dialog.binding.button.performClick();
        // the download helper prepares the chosen tracks on its own thread before the service starts
        TestServer.idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        // peek leaves the started service in the queue for later steps.
        return shadowOf(activity.getApplication()).peekNextStartedService();
    }

    @Test
    public void controlsDriveThePlayerOfAVideo() throws Exception {
        loadV1();
        // The view's underlying media3 player is kept so speed and track overrides can be checked
        // as that player sees them.
        Player exoPlayer = ((VdoPlayerView) view(R.id.vdo_player_view)).player;

        // play and pause
        assertTrue(player.getPlayWhenReady());
        view(R.id.vdo_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.getPlayWhenReady());
        assertEquals("Play", ((TextView) view(R.id.vdo_play_pause)).getText().toString());
        view(R.id.vdo_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getPlayWhenReady());
        view(R.id.vdo_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a tap at the middle of the seek bar goes to the middle of the 6 s video
        CustomAppCompatSeekbar seekBar = view(R.id.vdo_seek_bar);
        assertEquals(6000, seekBar.getMax());
        // The middle of the track leaves out the padding on both sides; with a max of 6000 it maps
        // to about 3000 ms, allowed 100 ms either way.
        float middle = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        touch(seekBar, MotionEvent.ACTION_DOWN, middle, seekBar.getHeight() / 2f);
        touch(seekBar, MotionEvent.ACTION_UP, middle, seekBar.getHeight() / 2f);
        assertEquals(3000, player.getCurrentPosition(), 100);

        // a double tap at the left goes 10 s back, here to the start, and says so
        View controls = view(R.id.vdo_control_view);
        // At 10 % of the width the double tap lands on the left side; from about 3000 ms, a 10 s
        // step back clamps to 0.
        doubleTap(controls, 0.1f);
        assertEquals(0, player.getCurrentPosition());
        assertEquals("-10 Seconds", ((TextView) view(R.id.vdo_rewind_text)).getText().toString());
        // locked controls take no double tap
        view(R.id.vdo_lock_button).performClick();
        // At 90 % of the width this would be a forward step, but with the lock on, the position
        // stays at 0.
        doubleTap(controls, 0.9f);
        assertEquals(0, player.getCurrentPosition());
        // The second click unlocks, so the option buttons below take clicks.
        view(R.id.vdo_lock_button).performClick();

        // the options sheet lists the meta's speeds and the video's qualities; a choice changes the player
        assertEquals(Arrays.asList("0.25x", "0.5x", "0.75x", "1x", "1.25x", "1.5x", "1.75x", "2x"),
                chooseOption(R.id.vdo_speed_button, "1.5x"));
        assertEquals(1.5f, exoPlayer.getPlaybackParameters().speed, 0);
        // Picking 180p sets a track override, and the format it chooses is checked for a height of
        // 180.
        assertEquals(Arrays.asList("Auto", "360p", "180p"), chooseOption(R.id.vdo_quality_button, "180p"));
        TrackSelectionOverride override = exoPlayer.getTrackSelectionParameters().overrides.values().iterator().next();
        assertEquals(180, override.mediaTrackGroup.getFormat(override.trackIndices.get(0)).height);
    }

    @Test
    public void lockMeetsNoButtonOfTheTopRowOnANarrowOrAWideScreen() throws Exception {
        loadV1();
        // The parent of the search button is the top row, whose children are checked against the
        // lock.
        ViewGroup row = (ViewGroup) view(R.id.vdo_search_button).getParent();
        // the default graphics mode measures a letter 1 px wide: v1's row (167 px) fills 160 dp as it fills 320 dp drawn natively
        for (int width : new int[] {160, 320, 640}) {
            // Each width is applied as a qualifier and the window is told it was resized, so the
            // layout is redone before the rects are read.
            RuntimeEnvironment.setQualifiers("+w" + width + "dp");
            ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(width, view(R.id.vdo_control_view).getWidth()); // mdpi: a dp is a px
            Rect lock = new Rect(), button = new Rect();
            assertTrue(view(R.id.vdo_lock_button).getGlobalVisibleRect(lock));
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                // Only visible children with an on-screen rect are compared, because hidden ones
                // cannot meet the lock.
                if (child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(button)) {
                    assertFalse(width + "dp: Lock " + lock + " meets " + button, Rect.intersects(lock, button));
                }
            }
        }
    }

    @Test
    public void loadErrorShowsTheMessageAndRetryLoadsTheGeneratedParams() throws Exception {
        // An unknown video id makes the load fail, which shows the error container.
        player.load(new VdoInitParams.Builder().setOtp("x-otp").setPlaybackInfo(VdoUtils.encodeVideoId("nosuchvideo")).build());
        TestServer.idleUntil(() -> view(R.id.vdo_error_container).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) view(R.id.vdo_error_text)).getText().length() > 0);

        VdoInitParams v1 = new VdoInitParams.Builder().setOtp("v1-otp").setPlaybackInfo(VdoUtils.encodeVideoId("v1")).build();
        ((VdoPlayerControlView) view(R.id.vdo_control_view)).setVdoParamsGenerator(() -> v1);
        view(R.id.vdo_retry_button).performClick();
        // The error container hides right on the click, before the new load is ready.
        assertEquals(View.GONE, view(R.id.vdo_error_container).getVisibility());
        TestServer.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals("v1", player.getMediaInfo().mediaId);
    }

    @Test
    public void fullScreenTurnsTheActivityUnlessTheListenerTakesItAndBackLeavesIt() {
        TextView button = view(R.id.vdo_fullscreen_button);
        // With no listener set, the first click asks the activity for sensor landscape and
        // relabels the button.
        button.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Exit full screen", button.getText().toString());
        // Back while in full screen leaves it and reports handled; the second back finds nothing
        // to leave and returns false.
        assertTrue(fragment.onBackPressed());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals("Full screen", button.getText().toString());
        assertFalse(fragment.onBackPressed());

        List<Boolean> asked = new ArrayList<>();
        // Once a listener is set, the click goes to it with true, and the activity's orientation
        // stays unspecified.
        fragment.setFullscreenActionListener(expand -> asked.add(expand));
        button.performClick();
        assertEquals(Arrays.asList(true), asked);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void watermarkOfTheMetaShowsOverTheVideo() throws Exception {
        // the HLS meta carries the watermark: {"type": "rtext", "text": "viewer@example", ...}
        player.load(new VdoInitParams.Builder().setOtpRaw("hlse1-otp").setPlaybackInfo(VdoUtils.encodeVideoId("hlse1")).build());
        WatermarkView watermarkView = find(view(R.id.vdo_player_view), WatermarkView.class);
        // The first watermark item is created asynchronously after the load, so both its presence
        // and its shown state are awaited.
        TestServer.idleUntil(() -> watermarkView.watermarks[0] != null && watermarkView.watermarks[0].isShown());

        assertEquals("viewer@example", watermarkView.watermarks[0].text);
        assertEquals(View.VISIBLE, watermarkView.getVisibility());
    }

    @Test
    public void watermarksSetAgainEndTheOnesTheyReplace() {
        WatermarkView watermarkView = find(view(R.id.vdo_player_view), WatermarkView.class);
        watermarkView.setWms(new WatermarkConfig[] {new WatermarkConfig("first@example", 0xffffffff, 1, 12, 1000, 1000, "50%", "50%")});
        shadowOf(Looper.getMainLooper()).idle();
        // The first item is kept to check what happens to it after it is replaced.
        WatermarkView.WatermarkItem first = watermarkView.watermarks[0];
        assertTrue(first.isShown());

        watermarkView.setWms(new WatermarkConfig[] {new WatermarkConfig("second@example", 0xffffffff, 1, 12, 1000, 1000, "50%", "50%")});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // the new one has turned from shown to hidden; the one it replaced turns no more
        assertTrue(first.isShown());
        assertFalse(watermarkView.watermarks[0].isShown());
    }

    @Test
    public void saveOfflineDialogListsTheTracksAndRequestsTheChosenOnes() throws Exception {
        List<String> askedIds = new ArrayList<>();
        // The listener records each id it is asked for.
        fragment.setOnSaveOfflineListener(videoId -> {
            askedIds.add(videoId);
            return null;
        });
        loadV1();

        // the dialog asks the listener for the offline id of the video, lists the two video tracks
        // with their sizes and requests the chosen 180p track with the audio track
        OptionSelectorDialog dialog = openSaveOfflineDialog();
        assertEquals(Arrays.asList("v1"), askedIds);
        RadioGroup group = dialog.binding.firstRadioGroup;
        assertEquals(2, group.getChildCount());
        // The second row describes the second video track, with its bitrate and size.
        assertEquals("Bitrate : 125 kbps, Size: 0.1 MB", ((TextView) group.getChildAt(1)).getText().toString());
        Intent start = download(dialog, 1);
        androidx.media3.exoplayer.offline.DownloadRequest request = start.getParcelableExtra("download_request");
        assertEquals("v1", request.id);
        // Each StreamKey holds a period, group and stream index. Row 1 becomes stream 1 of group
        // 0, the 180p video, and the audio is stream 0 of group 1.
        assertEquals(Arrays.asList(new StreamKey(0, 0, 1), new StreamKey(0, 1, 0)), request.streamKeys);
    }

    @Test
    public void theOptionOfAudioOnlyMediaChoosesItsAudioTrack() throws Exception {
        loadV1();
        OptionSelectorDialog dialog = openSaveOfflineDialog();
        DownloadOptions v1 = dialog.options;
        // findTrackIndices with 1 returns the indices of tracks of that type; the first one is
        // used as the audio track.
        Track audio = v1.tracks[OptionSelectorDialog.findTrackIndices(v1.tracks, 1)[0]];
        Track subtitles = new Track(0, 3, 0, 0, 0, null, "en", null, "text/vtt");
        // The radio rows and the selection from v1's options are cleared, so only the new options
        // are listed.
        dialog.binding.firstRadioGroup.removeAllViews();
        dialog.selectedIndices.clear();

        // audio-only media whose subtitle track comes first
        dialog.onOptionsReceived(new DownloadOptions(v1.mediaId, v1.mediaInfo, new Track[] {subtitles, audio}), 6000);
        dialog.binding.firstRadioGroup.getChildAt(0).performClick();
        // The click on the first row selects index 1, the audio track's place in the new array,
        // not the subtitle track at 0.
        assertEquals(Arrays.asList(1), dialog.selectedIndices);
    }

    @Test
    public void downloadsSheetCountsASavedVideoAndDeletesThePlayingOneLater() throws Exception {
        List<String> completed = new ArrayList<>(), deleted = new ArrayList<>();
        // The listener records completed and deleted media ids for the waits below.
        VdoDownloadManager.getInstance(activity).addListener(new VdoDownloadManager.EventListener() {
            public void onStarted(String mediaId, DownloadStatus status) { }
            public void onProgress(String mediaId, DownloadStatus status) { }
            public void onCompleted(String mediaId, DownloadStatus status) { completed.add(mediaId); }
            public void onStatusUpdate(String mediaId, DownloadStatus status) { }
            public void onDeleted(String mediaId) { deleted.add(mediaId); }
        });
        loadV1();
        // Row 0 is the first video track.
        download(openSaveOfflineDialog(), 0);
        // the system starts the download service, on a validated network
        OfflineTestSupport.setNetwork(true);
        OfflineTestSupport.runService();
        TestServer.idleUntil(() -> completed.contains("v1"));

        view(R.id.vdo_downloads_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadsSheetFragment sheet = (DownloadsSheetFragment) fragment.getChildFragmentManager().findFragmentByTag("DownloadsSheetFragment");
        // The sheet loads its stats asynchronously, so the texts are read only after stats is set.
        TestServer.idleUntil(() -> sheet.stats != null);
        assertEquals("1", sheet.binding.savedFilesCountText.getText().toString());
        assertEquals("1 video", sheet.binding.allCountText.getText().toString());
        assertEquals("125.0 KB", sheet.binding.usedSpaceText.getText().toString());

        // the video playing now is hidden at once and deleted by a worker 30 minutes later
        sheet.binding.deleteAllButton.performClick();
        // The count drops at once, though the files remain until the worker runs.
        assertEquals("0 videos", sheet.binding.allCountText.getText().toString());
        // get() blocks until the work query completes; the first work item with this tag is the
        // delayed deletion.
        WorkInfo work = WorkManager.getInstance(activity).getWorkInfosByTag("deletingSavedMedia_v1").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertTrue(deleted.isEmpty());
        // Moving the main looper 30 minutes ahead makes the delayed deletion due; the wait then
        // holds until onDeleted reports v1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        TestServer.idleUntil(() -> deleted.contains("v1"));
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(activity).getWorkInfoById(work.getId()).get().getState());
    }

    private void searchCaptions(String text) {
        EditText input = view(R.id.vdo_search_input);
        input.setText(text);
        // The editor action is sent as the keyboard's search key would send it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void captionSearchFindsCuesOfTheChosenCaptionsAndSeeksToOne() throws Exception {
        loadV1();
        view(R.id.vdo_search_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.vdo_search_panel).getVisibility());
        TextView error = view(R.id.vdo_search_error);

        // no captions chosen yet: nothing to search in
        searchCaptions("test");
        // The error appears asynchronously, after the search has run.
        TestServer.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Caption not selected", error.getText().toString());

        // English captions chosen: the cues with the text, with their times; a tap seeks to one
        assertEquals(Arrays.asList("English", "French"), chooseOption(R.id.vdo_captions_button, "English"));
        // A selected track of type 3 shows the captions are on before the search starts.
        TestServer.idleUntil(() -> Arrays.stream(player.getSelectedTracks()).anyMatch(track -> track.type == 3));
        searchCaptions("test");
        RecyclerView results = view(R.id.vdo_search_results);
        TestServer.idleUntil(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(Arrays.asList("This is a test clip."), rows(results, R.id.N0));
        // The single match starts at 2 s, shown as 00:02.
        assertEquals(Arrays.asList("00:02"), rows(results, R.id.L0));
        // Tapping the row's R.id.L view seeks to the cue's start, 2000 ms.
        results.getChildAt(0).findViewById(R.id.L).performClick();
        assertEquals(2000, player.getCurrentPosition());

        // a tap on the language shown turns captions off
        chooseOption(R.id.vdo_captions_button, "English");
        // With no track of type 3 left selected, captions are off.
        TestServer.idleUntil(() -> Arrays.stream(player.getSelectedTracks()).noneMatch(track -> track.type == 3));
    }

    @Test
    public void captionSearchOfAClipFindsOnlyItsCuesOnItsOwnTimes() throws Exception {
        // the clip from 2 s to 4 s holds the second cue only; all three cues contain "a"
        player.load(new VdoInitParams.Builder().setOtp("v1-otp").setPlaybackInfo(VdoUtils.encodeVideoId("v1"))
                .setClipping(2000, 4000).build());
        TestServer.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        chooseOption(R.id.vdo_captions_button, "English");
        TestServer.idleUntil(() -> Arrays.stream(player.getSelectedTracks()).anyMatch(track -> track.type == 3));
        view(R.id.vdo_search_button).performClick();
        searchCaptions("a");
        RecyclerView results = view(R.id.vdo_search_results);
        TestServer.idleUntil(() -> results.getAdapter().getItemCount() > 0);

        assertEquals(Arrays.asList("This is a test clip."), rows(results, R.id.N0));
        // Times are shown relative to the clip: the cue at 2 s in the video gives 2000 - 2000 = 0,
        // shown as 00:00.
        assertEquals(Arrays.asList("00:00"), rows(results, R.id.L0));
        // The clip's duration is 4000 - 2000 = 2000 ms.
        assertEquals(2000, player.getDuration());
        results.getChildAt(0).findViewById(R.id.L).performClick();
        // The seek uses clip time, so the cue at the clip's start lands at 0.
        assertEquals(0, player.getCurrentPosition());
    }
}
