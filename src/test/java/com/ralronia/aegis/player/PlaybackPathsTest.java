/*
 * Plays through a VdoPlayerView set up by PlayerViewTestBase against the stub video server. The
 * tests cover loads refused before any media is fetched, offline play of a downloaded clip, a
 * retried player error, a resumed position, a released view, analytics sessions across loads, an
 * HLS video and the background playback service. Most tests call initPlayer, load params built by
 * video or external, and wait with TestServer.idleUntil on the player's state or on the error
 * Events keeps. VideoPlatformServer's recorded requests show whether any media was fetched.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.OfflineTestSupport;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.server.VideoPlatformServer;

/** The DRM, offline, error, resume, HLS and background paths of playback, through VdoPlayerView. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPathsTest extends PlayerViewTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The device's Widevine holding an offline licence with no time left. */
    @Implements(MediaDrm.class)
    public static class ExpiredLicenceDrm {
        @Implementation
        protected byte[] openSession(int level) {
            // A non-empty session id lets opening a Widevine session look successful under this
            // shadow.
            return new byte[] {1};
        }

        @Implementation
        protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
            HashMap<String, String> status = new HashMap<>();
            // Both remaining durations are zero, so any licence the player queries reads as used
            // up.
            status.put("LicenseDurationRemaining", "0");
            status.put("PlaybackDurationRemaining", "0");
            return status;
        }
    }

    private int loadError(VdoInitParams params) {
        // Clearing the last error first makes the wait end on this load's error, not one left by
        // an earlier call; the code of that new error is returned.
        events.error = null;
        player.load(params);
        TestServer.idleUntil(() -> events.error != null);
        return events.error.getCode();
    }

    @Test
    @Config(shadows = ExpiredLicenceDrm.class)
    public void noWidevineAnExpiredOfflineLicenceAndAdbEachStopPlaybackWithTheirCode() throws Exception {
        initPlayer();
        assertEquals(1220, loadError(video("drm1")));

        // Writes a completed media3 download record with a key-set id for v1 straight into the
        // SDK's download index, so the offline load has a stored download without anything being
        // downloaded.
        DownloadRequest request = new DownloadRequest.Builder("v1", Uri.parse("https://media.videoplatform.example/v/v1/dash/manifest.mpd"))
                .setKeySetId(new byte[] {7}).setData("{}".getBytes()).build();
        new DefaultDownloadIndex(DownloadUtil.getDatabaseProvider(context))
                .putDownload(new Download(request, Download.STATE_COMPLETED, 0, 0, 100, 0, 0));
        // Baseline count, so the check below measures only this load's loadError reports.
        int errors = Collections.frequency(events.calls, "loadError");
        assertEquals(6187, loadError(new VdoInitParams.Builder().setPlaybackInfoRaw("v1").setSessionId("v1").build()));
        // Idling the main looper lets any later callbacks arrive, so the count shows the expired
        // licence was reported exactly once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(errors + 1, Collections.frequency(events.calls, "loadError"));
        assertTrue(VideoPlatformServer.mediaRequests.isEmpty());

        // With ADB marked enabled, the v1 load fails even with autoplay off, and no media is
        // requested.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals(1202, loadError(video("v1").toBuilder().setAutoPlay(false).build()));
        assertTrue(VideoPlatformServer.mediaRequests.isEmpty());
    }

    @Test
    public void aClearClipDownloadedAsThePluginEnqueuesItPlaysOfflineFromItsFiles() throws Exception {
        // downloadClip needs work to run at once on the test thread, which the default WorkManager
        // from the base class does not do.
        OfflineTestSupport.initWorkManager();
        OfflineTestSupport.downloadClip(VdoDownloadManager.getInstance(context), new OfflineTestSupport.Events());
        // The network is dropped and the server's log cleared after downloading, so the empty
        // request list below covers only the offline playback.
        OfflineTestSupport.setNetwork(false);
        VideoPlatformServer.clear();
        initPlayer();
        player.load(new VdoInitParams.Builder().setPlaybackInfoRaw("v1").setSessionId("v1").build());
        // State 3 is taken as ready here, matching the Player.STATE_READY value; the error check
        // stops the wait early on a failure.
        TestServer.idleUntil(() -> player.getPlaybackState() == 3 || events.error != null);
        assertEquals(null, events.error);
        assertEquals(6000, player.getDuration());
        assertTrue(VideoPlatformServer.mediaRequests.isEmpty());
    }

    @Test
    public void aKnownPlayerErrorIsRetriedOnceThenReported() {
        initPlayer();
        String notMedia = "https://media.videoplatform.example/v/v1/captions/en.vtt";
        // A captions file is not playable media, so loading it as content ends in a player error.
        assertEquals(6130, loadError(external(notMedia)));
        // The same path is requested twice, showing that the error caused exactly one retry before
        // being reported.
        assertEquals(List.of("/v/v1/captions/en.vtt", "/v/v1/captions/en.vtt"), VideoPlatformServer.mediaRequests);
        assertTrue(events.calls.contains("loadError"));
    }

    @Test
    public void aSavedPositionIsResumedOnTheNextLoad() {
        initPlayer();
        String url = "https://media.videoplatform.example/v/v1/dash/manifest.mpd";
        // Saved positions are keyed by the md5 hex of the content URL and stored as text, here
        // 4000 ms.
        DbAdapter.getInstance(context).insertAutoResume(VdoUtils.md5Hex(url), "4000");
        List<Long> resumed = new CopyOnWriteArrayList<>();
        player.setAutoResumeCallback(resumed::add);

        player.load(external(url));
        // Waits for both the resume callback and readiness, so the position checks run after the
        // seek to 4000 has been applied.
        TestServer.idleUntil(() -> !resumed.isEmpty() && player.getPlaybackState() == 3);
        assertEquals(List.of(4000L), resumed);
        assertEquals(4000, player.getCurrentPosition());
        assertEquals(4000, view.getLastPlaybackState().position);
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void thePlayerOfAReleasedViewTakesSeekAndLoadWithoutPlaying() throws Exception {
        initPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the waiting notice shows
        view.release();
        player.seekTo(1000);
        player.load(video("v1"));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither an analytics session nor a media request reached the server, so the released
        // view's player acted on neither call.
        assertTrue(VideoPlatformServer.sessions.isEmpty() && VideoPlatformServer.mediaRequests.isEmpty());
    }

    @Test
    public void theNextVideoEndsTheAnalyticsSessionOfTheLastOne() throws Exception {
        initPlayer();
        player.load(video("v1"));
        TestServer.idleUntil(() -> player.getPlaybackState() == 3 && !VideoPlatformServer.sessions.isEmpty());
        // The first video's session id is kept so the wait below looks for a stop event patched
        // onto that session after the second load.
        String first = VideoPlatformServer.sessions.get(0).sessionId;
        player.load(video("hlse1"));
        TestServer.idleUntil(() -> VideoPlatformServer.patches.stream()
                .anyMatch(p -> p.sessionId.equals(first) && p.body.contains("\"name\":\"stop\"")));
    }

    @Test
    public void anHlseVideoPlaysWithItsMetaFromTheHlsHost() throws Exception {
        initPlayer();
        player.load(video("hlse1"));
        TestServer.idleUntil(() -> player.getPlaybackState() == 3 || events.error != null);
        assertEquals(null, events.error);
        assertEquals("HLS test clip", player.getMediaInfo().title);
        // The watermark is only checked once the first entry is set, since it is filled in after
        // the video loads.
        TestServer.idleUntil(() -> view.watermarkView.watermarks[0] != null);
        assertTrue(VideoPlatformServer.mediaRequests.contains("/v/hlse1/hls/stream_0_0.ts"));
    }

    @Test
    @Config(shadows = TestServer.BoundServices.class)
    public void theBackgroundServiceAnswersItsStopCommand() throws Exception {
        // The playback mode is applied before init, so the view hosts its player in
        // VdoPlayerService's session rather than in the activity.
        new VdoPlayerSetting.Builder().setPlaybackMode(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT)
                .build().apply(context);
        initPlayer();
        player.load(video("v1"));
        // The BoundServices shadow records each bound service under its class name, which gives
        // the test the service's own player.
        TestServer.idleUntil(() -> TestServer.services.containsKey(VdoPlaybackService.class.getName()));
        Player servicePlayer = ((VdoPlaybackService) TestServer.services.get(VdoPlaybackService.class.getName()).get())
                .playbackSession.getPlayer();
        TestServer.idleUntil(() -> servicePlayer.getPlaybackState() == Player.STATE_READY);

        // In this mode the view's player is a MediaController, which is what carries custom
        // session commands to the service.
        MediaController controller = (MediaController) view.player;
        SessionCommand stop = new SessionCommand("VDO_COMMAND_STOP", Bundle.EMPTY);
        ListenableFuture<SessionResult> result = controller.sendCustomCommand(stop, Bundle.EMPTY);
        TestServer.idleUntil(result::isDone);
        assertEquals(SessionResult.RESULT_SUCCESS, result.get().resultCode);
        assertEquals(Player.STATE_IDLE, servicePlayer.getPlaybackState());
        // A second stop on the now idle player is answered as not supported rather than succeeding
        // again.
        ListenableFuture<SessionResult> again = controller.sendCustomCommand(stop, Bundle.EMPTY);
        TestServer.idleUntil(again::isDone);
        assertEquals(SessionResult.RESULT_ERROR_NOT_SUPPORTED, again.get().resultCode);
        // Releasing the view and stopping the bound services keeps the service from outliving this
        // test.
        view.release();
        TestServer.stopServices();
    }

    @Test
    public void aBackgroundModeWhoseServiceCannotBeReachedReportsTheFailedInit() throws Exception {
        new VdoPlayerSetting.Builder().setPlaybackMode(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT)
                .build().apply(context);
        // Marking the service unbindable makes the bind fail, so init must report a failure
        // instead of a ready player.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, VdoPlaybackService.class));
        List<ErrorDescription> failures = new CopyOnWriteArrayList<>();
        view.init(new PlayerHost.InitializationListener() {
            public void onPlayerReady(PlayerHost host, VdoPlayer p, boolean ready) { }
            public void onInitializationFailed(PlayerHost host, ErrorDescription error) { failures.add(error); }
            public void onInitialized() { }
        });
        TestServer.idleUntil(() -> !failures.isEmpty());
        assertEquals(6110, failures.get(0).getCode());
    }
}
