/*
 * Drives CastVdoPlayer and CastConnectView against the Cast doubles and the local TestServer. A
 * load waits on the server for the video's details, builds the receiver's MediaInfo and hands it
 * to Client.load. Later receiver status and progress are pushed in by calling the client's
 * captured callback and progress listener by hand. The Events listener appends each playback event
 * to events as a short string, and each receiver command lands in CastFakes.calls, so tests
 * compare both lists in order. Session changes are simulated by calling the listener the player
 * registered with the Manager.
 */
package com.ralronia.aegis.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.core.caption.PlaybackUtils;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.sync.SyncScheduler;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.OfflineTestSupport;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastVdoPlayerTest {

    /**
     * Filled by Events in arrival order; position, track, timeline, speed and option callbacks add
     * nothing, so only the logged kinds appear in assertions.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * A fresh manager and client per test instance: a test sets manager.current before creating
     * the player when a session should already exist, or leaves it null to start without one.
     */
    private final CastFakes.Manager manager = new CastFakes.Manager();
    private final CastFakes.Client client = CastFakes.client();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The calls list is static and shared by every double, so it is emptied before each test
        // to keep earlier commands out of the assertions.
        CastFakes.calls.clear();
        // the SDK's player view has started the usage logger that the cast player reports to
        OfflineTestSupport.initWorkManager();
        SyncScheduler.getInstance(RuntimeEnvironment.getApplication());
    }

    private CastVdoPlayer player() {
        // Each call makes a new player over the same manager, with its own Events listener writing
        // to the shared events list.
        CastVdoPlayer player = new CastVdoPlayer(CastFakes.castContext(manager));
        player.addEventListener(new Events());
        return player;
    }

    @Test
    public void theServersVideoIsLoadedOnTheReceiverAndDrivenThere() throws Exception {
        manager.current = CastFakes.session(client);
        CastVdoPlayer player = player();
        // Both the otp and the encoded playback are set; the licence URL below is built from these
        // params, and the same video loaded without an otp ends in error 3105.
        VdoInitParams params = new VdoInitParams.Builder().setOtpRaw("drm1-otp").setEncodedPlayback("drm1").build();

        player.load(params);
        // The load completes asynchronously with the server, so the main looper is idled until the
        // client has recorded a request.
        TestServer.idleUntil(() -> client.loaded != null);

        // The item the receiver was sent is read back from the request the client recorded.
        MediaInfo info = client.loaded.getMediaInfo();
        assertEquals("https://media.videoplatform.example/v/drm1/dash/manifest.mpd", info.getContentId());
        assertEquals("application/dash+xml", info.getContentType());
        assertEquals("Protected test clip", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("https://media.videoplatform.example/v/drm1/poster.png", info.getMetadata().getImages().get(0).getUrl().toString());
        JSONObject custom = info.getCustomData();
        // The custom data carries the params' extraToken, the metadata as a JSON string that
        // MediaMetadata2 parses back, and a licence URL ending in
        // PlaybackUtils.encodePlaybackInfo(params).
        assertEquals(params.extraToken, custom.getString("playbackInfo"));
        assertEquals("Protected test clip", new MediaMetadata2(custom.getString("meta")).getTitle());
        assertEquals("https://license.player.example/api/v5/wv/" + PlaybackUtils.encodePlaybackInfo(params), custom.getString("licenseUrl"));
        List<String> captions = new ArrayList<>();
        for (MediaTrack track : info.getMediaTracks()) captions.add(track.getId() + " " + track.getLanguage());
        // Only caption tracks 1 and 3 reach the receiver, in that order, and the request starts
        // with track 1, the English one, active.
        assertEquals(Arrays.asList("1 en", "3 fr"), captions);
        assertArrayEquals(new long[] {1}, client.loaded.getActiveTrackIds());
        // Before the receiver reports anything, the status text already holds the title from the
        // fetched metadata.
        assertEquals("Protected test clip", player.getStatusLiveData().getValue());

        // the receiver reports the loaded item playing
        client.mediaInfo = info;
        client.playerState = MediaStatus.PLAYER_STATE_PLAYING;
        // The double sends no status by itself, so the test sets mediaInfo and playerState and
        // calls the captured callback; the player answers with a loaded event, then a state event
        // with playWhenReady true and state 3.
        client.callback.onStatusUpdated();
        assertEquals(Arrays.asList("loaded", "state true 3"), events);
        // Once the receiver reports the loaded item, the player counts as initialised,
        // isCurrentItem turns true and getMediaInfo names drm1.
        assertTrue(player.isInitialized());
        assertTrue(player.isCurrentItem.getValue());
        assertEquals("drm1", player.getMediaInfo().mediaId);

        // A constructor-less MediaStatus is given to the client before the commands; the calls
        // list then holds pause, play and seek after the initial load, in order.
        client.status = CastFakes.allocate(MediaStatus.class);
        player.pause();
        player.play();
        player.seekTo(3000);
        assertEquals(Arrays.asList("load", "pause", "play", "seek 3000"), CastFakes.calls);

        client.position = 3000;
        client.duration = 6000;
        // Progress is pushed through the captured listener; the last event is a seek to 3000, and
        // position and duration come back as the client's 3000 and 6000.
        client.progressListener.onProgressUpdated(3000, 6000);
        assertEquals("seek 3000", events.get(events.size() - 1));
        assertEquals(3000, player.getCurrentPosition());
        assertEquals(6000, player.getDuration());
    }

    /**
     * After each load the test idles until one more event has arrived, so the errors are checked
     * in the order the loads were made.
     */
    @Test
    public void loadsThatCannotBeCastEndInLoadErrors() throws Exception {
        // without a cast session a load asks nothing and tells nothing
        player().load(new VdoInitParams.Builder().setEncodedPlayback("drm1").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());

        manager.current = CastFakes.session(client);
        CastVdoPlayer player = player();
        player.load(new VdoInitParams.Builder().setVideoId("drm1").build());
        TestServer.idleUntil(() -> events.size() == 1);
        player.load(new VdoInitParams.Builder().setEncodedPlayback("nosuchvideo").build());
        TestServer.idleUntil(() -> events.size() == 2);
        // v1 is clear DASH and h6 only: nothing a receiver is sent
        player.load(new VdoInitParams.Builder().setEncodedPlayback("v1").build());
        TestServer.idleUntil(() -> events.size() == 3);
        // a DRM video's licence URL needs the otp
        player.load(new VdoInitParams.Builder().setEncodedPlayback("drm1").build());
        TestServer.idleUntil(() -> events.size() == 4);

        // The errors follow the loads in order: video id only gives 4101, an unknown video 5122,
        // the clear DASH video v1 1220, and drm1 without an otp 3105; none of them reached
        // client.load.
        assertEquals(Arrays.asList("loadError 4101", "loadError 5122", "loadError 1220", "loadError 3105"), events);
        assertNull(client.loaded);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void aSessionStartedLaterIsUsedAndItsItemResumed() throws Exception {
        CastVdoPlayer player = player();
        List<String> availability = new ArrayList<>();
        CastSessionAvailabilityListener availabilityListener = new CastSessionAvailabilityListener() {
            @Override public void onSessionAvailable() { availability.add("available"); }
            @Override public void onSessionUnavailable() { availability.add("unavailable"); }
        };
        player.setSessionAvailabilityListener(availabilityListener);
        VdoInitParams params = new VdoInitParams.Builder().setEncodedPlayback("drm1").build();
        // With no session yet there is nothing to resume.
        assertFalse(player.tryResumeSession(params));

        // the receiver is already showing drm1, paused, as this SDK loaded it before
        JSONObject meta = new JSONObject().put("title", "Protected test clip").put("duration", 6);
        // The item carries the same playbackInfo token and metadata the player sends on load;
        // tryResumeSession accepts drm1's params and rejects v1's below.
        client.mediaInfo = new MediaInfo.Builder("https://media.videoplatform.example/v/drm1/dash/manifest.mpd")
                .setCustomData(new JSONObject().put("playbackInfo", params.extraToken).put("meta", meta.toString())).build();
        client.playerState = MediaStatus.PLAYER_STATE_PAUSED;
        client.paused = true;
        CastFakes.FakeSession session = CastFakes.session(client);
        // The player's listener is the first one registered with this manager; the raw type lets
        // the test pass a FakeSession to it.
        SessionManagerListener sessions = manager.listeners.get(0);
        sessions.onSessionStarted(session, "s1");

        assertEquals(Arrays.asList("available"), availability);
        assertTrue(player.isConnected());
        // Starting the session reports the receiver's paused state as playWhenReady false with
        // state 3, with no loaded event yet.
        assertEquals(Arrays.asList("state false 3"), events);
        assertFalse(player.tryResumeSession(new VdoInitParams.Builder().setEncodedPlayback("v1").build()));
        assertTrue(player.tryResumeSession(params));
        assertEquals("drm1", player.getMediaInfo().mediaId);
        // Resuming sends only a status request, no new load; the loaded event follows once the
        // status callback fires.
        assertEquals(Arrays.asList("requestStatus"), CastFakes.calls);
        client.callback.onStatusUpdated();
        client.progressListener.onProgressUpdated(2000, 6000);
        assertEquals(Arrays.asList("state false 3", "loaded", "seek 2000"), events);

        // Suspending withdraws availability and unregisters both the status callback and the
        // progress listener from the client, yet the player keeps its last position and duration.
        sessions.onSessionSuspended(session, 0);
        assertEquals(Arrays.asList("available", "unavailable"), availability);
        assertFalse(player.isConnected());
        assertNull(client.callback);
        assertNull(client.progressListener);
        // the last progress the receiver sent
        assertEquals(2000, player.getCurrentPosition());
        assertEquals(6000, player.getDuration());

        // A resumed session reports availability again; release then removes the player's session
        // listener and leaves the client with no callback.
        sessions.onSessionResumed(session, true);
        assertEquals(Arrays.asList("available", "unavailable", "available"), availability);
        player.release();
        assertTrue(manager.listeners.isEmpty());
        assertNull(client.callback);
    }

    @Test
    public void theConnectViewFollowsTheStatusOnlyUntilTheReceiverHasTheMedia() throws Exception {
        manager.current = CastFakes.session(client);
        CastConnectView view = new CastConnectView(RuntimeEnvironment.getApplication(), null);
        view.setCastContext(CastFakes.castContext(manager));
        MutableLiveData<String> status = new MutableLiveData<>();
        view.refreshState(true, "info", status);
        view.refreshState(true, "info", status);
        status.setValue("Loading");
        assertEquals("Loading", view.statusText.getText().toString());

        client.mediaInfo = new MediaInfo.Builder("https://media.videoplatform.example/v/drm1/dash/manifest.mpd")
                .setCustomData(new JSONObject().put("playbackInfo", "info").put("meta", new JSONObject().put("title", "Protected test clip").toString())).build();
        // The client now holds media whose playbackInfo equals the one passed, so the view
        // switches to the item's title.
        view.refreshState(true, "info", status);
        status.setValue("Loading again");
        assertEquals("Protected test clip", view.statusText.getText().toString());
        assertEquals(View.VISIBLE, view.statusText.getVisibility());
    }

    /**
     * Each logging callback adds a short name plus its seek target, error code, or playWhenReady
     * and state, so events compare as plain strings.
     */
    private class Events implements VdoPlayer.PlaybackEventListener {
        @Override public void onPlaybackStarted(VdoInitParams params) { events.add("ended"); }
        @Override public void onLoading(VdoInitParams params) { events.add("loading"); }
        @Override public void onSeek(long targetPos) { events.add("seek " + targetPos); }
        @Override public void onPositionChanged(long position) { }
        @Override public void onLoadError(VdoInitParams params, ErrorDescription error) { events.add("loadError " + error.getCode()); }
        @Override public void onError(VdoInitParams params, ErrorDescription error) { events.add("error " + error.getCode()); }
        @Override public void onMediaLoaded(VdoInitParams params) { events.add("loaded"); }
        @Override public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) { }
        @Override public void onTimelineChanged(VdoTimeLine timeline, int reason) { }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { events.add("state " + playWhenReady + " " + playbackState); }
        @Override public void onPlaybackSpeedChanged(float playbackSpeed) { }
        @Override public void onPlayerOptionChanged(PlayerOption playerOption) { }
    }
}
