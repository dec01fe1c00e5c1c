/*
 * Checks the plugin's method channels end to end, with PluginHost standing in for Dart and a test
 * server standing in for the video platform. Each test gets a new host in setUp, which is closed
 * in tearDown. Tests send calls with call or callAndWait. The plugin answers either with a reply
 * or with a call back to Dart, which awaitCall catches. Cases cover the library version, playback
 * settings, download options by OTP and by token, a full enqueue-to-removal cycle, a failed
 * enqueue, and precaching through WorkManager.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralronia.aegis.core.playback.PlayerSettings;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.VideoPlatformServer;

/** The plugin's channels as Dart uses them, through the engine's part that PluginHost does. */
@RunWith(RobolectricTestRunner.class)
public class PluginChannelsTest {
    /**
     * Channel for fetching download options; results come back to Dart as onOptionsReceived or
     * onOptionsNotReceived calls rather than as replies.
     */
    private static final String OPTIONS = "com.ralronia.flutter.option_downloader";
    /**
     * Channel for enqueue, query, isExpired and remove; download progress arrives as onQueued,
     * onCompleted and onDeleted calls to Dart.
     */
    private static final String DOWNLOADS = "com.ralronia.flutter.video_downloader";
    /** Base64 of {"videoId":"v1"}. */
    private static final String V1_PLAYBACK_INFO = "eyJ2aWRlb0lkIjoidjEifQ==";

    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = new PluginHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void versionAndPlaybackSettings() {
        assertEquals("2.7.8", host.callAndWait("com.ralronia.flutter", "getNativeAndroidLibraryVersion", null));
        assertEquals("notImplemented", host.callAndWait("com.ralronia.flutter", "noSuchMethod", null));

        // Settings are stored asynchronously, so the test waits for BUFFERING_GOAL_MS to appear.
        // maxBufferMs lands under that key, the core keeps the mode as
        // CONTINUE_PLAYBACK_ON_APP_EXIT, and the plugin's own preferences keep the Dart enum name
        // as given.
        host.call("com.ralronia.flutter.vdo_player_settings", "applyVdoPlaybackSettings",
                Map.of("maxBufferMs", 30000, "vdoPlaybackMode", "VdoPlaybackMode.continuePlaybackOnAppExit"));
        SharedPreferences saved = host.context.getSharedPreferences("com_ralronia_aegis_setting", Context.MODE_PRIVATE);
        host.idleUntil(() -> saved.contains("BUFFERING_GOAL_MS"));

        assertEquals(30000, saved.getInt("BUFFERING_GOAL_MS", 0));
        assertEquals("CONTINUE_PLAYBACK_ON_APP_EXIT", PlayerSettings.getRequestedPlaybackMode(host.context));
        assertEquals("VdoPlaybackMode.continuePlaybackOnAppExit", host.context
                .getSharedPreferences("com.ralronia.flutter.sharedprefs", Context.MODE_PRIVATE).getString("vdoPlaybackMode", null));
    }

    @Test
    public void optionsOfAVideoByOtpAndAnUnknownVideoByToken() {
        host.call(OPTIONS, "downloadOptionsWithOtp", Map.of("otp", "v1-otp", "playbackInfo", V1_PLAYBACK_INFO));
        // The options sit in the downloadOptions field of the onOptionsReceived call's arguments.
        Map<?, ?> options = (Map<?, ?>) ((Map<?, ?>) host.awaitCall(OPTIONS, "onOptionsReceived")).get("downloadOptions");

        assertEquals("v1", options.get("mediaId"));
        assertEquals("Test clip", ((Map<?, ?>) options.get("mediaInfo")).get("title"));
        List<?> tracks = (List<?>) options.get("tracks");
        // Both track type values 2 and 1 must appear among the offered tracks.
        assertTrue(tracks.stream().anyMatch(t -> ((Map<?, ?>) t).get("type").equals(2)));
        assertTrue(tracks.stream().anyMatch(t -> ((Map<?, ?>) t).get("type").equals(1)));

        // An unknown video id with a token yields onOptionsNotReceived carrying code 5127, with
        // the server's 404 as subCode.
        host.call(OPTIONS, "downloadOptionsWithToken", Map.of("token", "header.payload", "videoId", "nosuchvideo"));
        Map<?, ?> error = (Map<?, ?>) ((Map<?, ?>) host.awaitCall(OPTIONS, "onOptionsNotReceived")).get("errorDescription");
        assertEquals(5127, error.get("code"));
        assertEquals(404, error.get("subCode"));
    }

    @Test
    public void enqueuedDownloadIsQueuedCompletedQueriedAndRemoved() {
        // The listener is registered before enqueue so that the download's events below are sent
        // to Dart.
        host.call(DOWNLOADS, "addEventListener", null);
        // Track indices 0 and 2 are selected from v1's options; the title reappears as the
        // completed download's displayTitle.
        host.call(DOWNLOADS, "enqueue", Map.of("arguments", Map.of("title", "My clip", "downloadSelections", Map.of(
                "selectedTracks", List.of(0, 2),
                "downloadOptions", Map.of("otp", "v1-otp", "mediaId", "v1", "playbackInfo", V1_PLAYBACK_INFO)))));

        Map<?, ?> queued = (Map<?, ?>) host.awaitCall(DOWNLOADS, "onQueued");
        assertEquals("v1", queued.get("mediaId"));
        Map<?, ?> completed = (Map<?, ?>) ((Map<?, ?>) host.awaitCall(DOWNLOADS, "onCompleted")).get("downloadStatus");
        assertEquals(100, completed.get("percent"));
        assertEquals("My clip", completed.get("displayTitle"));
        // Prints the recorded request list on failure; stream0 of v1's DASH files must have been
        // fetched.
        assertTrue(VideoPlatformServer.mediaRequests.toString(), VideoPlatformServer.mediaRequests.contains("/v/v1/dash/stream0.mp4"));

        // The map key statues is used as written; with an empty status list the query filters by
        // media id only, so v1 yields one entry and v2 none.
        List<?> statuses = (List<?>) host.callAndWait(DOWNLOADS, "query", Map.of("mediaIds", List.of("v1"), "statues", List.of()));
        assertEquals(1, statuses.size());
        assertEquals("v1", ((Map<?, ?>) ((Map<?, ?>) statuses.get(0)).get("mediaInfo")).get("mediaId"));
        assertEquals(List.of(), host.callAndWait(DOWNLOADS, "query", Map.of("mediaIds", List.of("v2"), "statues", List.of())));
        // isExpired answers false both for a completed download and for an id that has no
        // download.
        assertEquals(false, host.callAndWait(DOWNLOADS, "isExpired", "v1"));
        assertEquals(false, host.callAndWait(DOWNLOADS, "isExpired", "nosuchvideo"));

        host.call(DOWNLOADS, "remove", "v1");
        assertEquals(Map.of("mediaId", "v1"), host.awaitCall(DOWNLOADS, "onDeleted"));
    }

    @Test
    public void anEnqueueWhoseOptionsCannotBeFetchedIsAnsweredWithTheError() {
        // The returned holder fills slot 1 once a reply arrives and holds the reply's text in slot
        // 0, so the test idles on slot 1.
        Object[] reply = host.call(DOWNLOADS, "enqueue", Map.of("arguments", Map.of("downloadSelections", Map.of(
                "selectedTracks", List.of(0), "downloadOptions", Map.of("otp", "x-otp", "mediaId", "nosuchvideo",
                        "playbackInfo", "eyJ2aWRlb0lkIjoibm9zdWNodmlkZW8ifQ==")))));
        host.idleUntil(() -> reply[1] != null);
        // The options fetch fails, so the enqueue itself is answered with an error naming the
        // failed metadata request.
        assertEquals("error io.flutter.plugin.common.FlutterException: error getting meta, invalid request", reply[0]);
    }

    @Test
    public void precachingEnqueuesThePreloadOfTheVideo() throws Exception {
        host.call("com.ralronia.flutter.vdo_player_precaching", "vdoPlayerPreCaching",
                Map.of("mediaId", "v1", "vdoLanguageCode", "en", "cacheSizeInMb", 50));

        // The unique work name is the file URI of v1.mpd in the app's files directory, so the test
        // derives it the same way.
        String manifest = Uri.fromFile(new File(host.context.getFilesDir(), "v1.mpd")).toString();
        WorkManager workManager = WorkManager.getInstance(host.context);
        // The work is enqueued after the channel call returns, so the test idles until it exists;
        // the lambda cannot throw checked exceptions, so future failures become assertion errors.
        host.idleUntil(() -> {
            try {
                return !workManager.getWorkInfosForUniqueWork(manifest).get().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        WorkInfo work = workManager.getWorkInfosForUniqueWork(manifest).get().get(0);
        // The work may still be running or already done; only a FAILED state is rejected, and the
        // manifest file must already be on disk.
        assertFalse(work.getState() == WorkInfo.State.FAILED);
        assertTrue(new File(host.context.getFilesDir(), "v1.mpd").exists());
    }
}
