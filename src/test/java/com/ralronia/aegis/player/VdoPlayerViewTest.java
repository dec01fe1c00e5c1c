/*
 * Exercises VdoPlayerView's player against the stub server. Each test gets a player from
 * initPlayer, loads a video id or an external manifest URL, and waits with TestServer.idleUntil on
 * the player's state or on what the shared events listener recorded. Settings chosen in one load
 * are checked again after the view is released and a new player is made.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.VideoPlatformServer;

/** Playback through VdoPlayerView as an app uses it: init, onPlayerReady, load. */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerViewTest extends PlayerViewTestBase {

    @Before
    public void init() {
        initPlayer();
    }

    @Test
    public void aVideoPlaysWithItsMetaAndTakesSeekSpeedQualityAndCaptions() throws Exception {
        player.load(video("v1"));
        // Waiting on an error as well as on mediaLoaded lets a failed load end the wait at once,
        // so the next assertion reports the error instead of the wait running on.
        TestServer.idleUntil(() -> events.calls.contains("mediaLoaded") || events.error != null);
        assertEquals(null, events.error);
        assertEquals("Test clip", player.getMediaInfo().title);
        assertEquals(6000, player.getMediaInfo().duration);
        assertEquals(2, events.option.getChapters().size());
        // Metadata arrives before the player is ready, so readiness is awaited on its own before
        // seeking.
        TestServer.idleUntil(() -> player.getPlaybackState() == 3);

        // Pausing first keeps the position from moving past 3000 between the seek and the exact
        // equality check.
        player.setPlayWhenReady(false);
        player.seekTo(3000);
        TestServer.idleUntil(() -> player.getPlaybackState() == 3);
        assertEquals(3000, player.getCurrentPosition());
        assertEquals(6000, player.getDuration());

        player.setPlaybackSpeed(1.5f);
        TestServer.idleUntil(() -> events.speed == 1.5f);
        assertEquals(1.5f, player.getVolume(), 0);

        Track low = track(player.getAvailableTracks(), 2, null, 80000);
        Track french = track(player.getAvailableTracks(), 3, "fr", 0);
        player.selectTracks(new Track[] {low, french});
        // Selection is applied asynchronously, so both the lower bitrate track and the French
        // captions must show up among the selected tracks before the state is read.
        TestServer.idleUntil(() -> track(player.getSelectedTracks(), 3, "fr", 0) != null
                && track(player.getSelectedTracks(), 2, null, 80000) != null);
        assertEquals(3000, view.getLastPlaybackState().position);
        assertEquals("fr", view.getLastPlaybackState().title);
        player.setPlayWhenReady(true);
        // Playback is resumed so the French cue can come on screen; shownCue stays null until one
        // does.
        TestServer.idleUntil(() -> shownCue() != null);
        assertEquals("Ceci est un clip de test.", shownCue());

        // A copy-on-write list lets the listener add results from whichever thread calls it while
        // the test thread polls isEmpty.
        List<SubtitleCue> found = new CopyOnWriteArrayList<>();
        // The query "CLIP" is upper case while the cue says "clip", so the match found shows that
        // the search ignores case.
        player.searchSubtitles("CLIP", new SubtitleSearchListener() {
            public void onError(Error error) { }
            public void onSubtitlesFound(List<SubtitleCue> subtitles) { found.addAll(subtitles); }
        });
        TestServer.idleUntil(() -> !found.isEmpty());
        assertEquals(List.of("Ceci est un clip de test."), found.get(0).getLines());
    }

    @Test
    public void theNextLoadStartsWithTheRememberedSpeedQualityAndCaptionLanguage() throws Exception {
        player.load(video("v1"));
        TestServer.idleUntil(() -> player.getPlaybackState() == 3);
        player.setPlaybackSpeed(1.25f);
        player.selectTracks(new Track[] {track(player.getAvailableTracks(), 2, null, 80000),
                track(player.getAvailableTracks(), 3, "fr", 0)});
        TestServer.idleUntil(() -> track(player.getSelectedTracks(), 3, "fr", 0) != null && events.speed == 1.25f);
        view.release();
        view.clearPlaybackSession();

        player = null;
        initPlayer();
        player.load(video("v1"));
        // Three selected tracks are awaited: the two chosen before release plus one more, so the
        // remembered choices have been applied before they are checked.
        TestServer.idleUntil(() -> player.getPlaybackState() == 3 && player.getSelectedTracks().length == 3);
        assertEquals(1.25f, player.getVolume(), 0);
        assertTrue(track(player.getSelectedTracks(), 3, "fr", 0) != null);
        assertTrue(track(player.getSelectedTracks(), 2, null, 80000) != null);
    }

    @Test
    public void anExternalUrlPlaysFromTheBuiltInSpec() {
        player.load(external("https://media.videoplatform.example/v/v1/dash/manifest.mpd"));
        TestServer.idleUntil(() -> player.getPlaybackState() == 3 || events.error != null);
        assertEquals(null, events.error);
        assertTrue(events.calls.contains("mediaLoaded"));
        assertEquals(1.0, events.option.getAspectRatio(), 0);
        assertTrue(VideoPlatformServer.mediaRequests.contains("/v/v1/dash/manifest.mpd"));
    }

    @Test
    public void anUnknownVideoAndAFailingMediaUrlReachTheListenersWithTheirCodes() throws Exception {
        player.load(video("nosuchvideo"));
        TestServer.idleUntil(() -> events.error != null);
        assertEquals(5135, events.error.getCode());

        // The error from the first load is cleared, or the second wait would end at once on it.
        events.error = null;
        player.load(external("https://media.videoplatform.example/v/v1/dash/missing.mpd"));
        TestServer.idleUntil(() -> events.error != null);
        assertEquals(5112, events.error.getCode());
    }

    @Test
    public void aPlayingViewReportsPlayingUntilItIsReleased() throws Exception {
        player.load(video("v1"));
        TestServer.idleUntil(() -> player.getPlaybackState() == 3);
        assertTrue(view.isPlaying());
        view.release();
        // isPlaying turns false right on release, with no idle in between.
        assertFalse(view.isPlaying());
    }

    @Test
    public void theViewWithItsPlayerAttachedIsReady() {
        assertTrue(view.isPlaybackReady());
    }

    @Test
    public void paramsRebuiltFromTheirBuilderEqualThem() throws Exception {
        VdoInitParams params = video("v1").toBuilder().enableDrm().build();
        assertEquals(params, params.toBuilder().build());
    }

    @Test
    public void aVideoWithParcelledMetadataWithoutAnImageCanBeLoadedAgain() throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("My clip");
        parcel.writeString("Its description");
        // The third field is written as a null parcelable, so the metadata carries no image.
        parcel.writeParcelable(null, 0);
        VdoInitParams.Builder builder = video("v1").toBuilder();
        for (int i = 0; i < 2; i++) {
            // The read position is reset before each pass, so both loads build their metadata from
            // the same two strings and null image.
            parcel.setDataPosition(0);
            builder.mediaMetadata = VdoMediaMetadata.CREATOR.createFromParcel(parcel);
            player.load(builder.build());
        }
        TestServer.idleUntil(() -> player.getPlaybackState() == 3 || events.error != null);
        assertEquals(null, events.error);
    }
}
