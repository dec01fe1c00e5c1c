/*
 * Shared setup for player tests. Before each test it starts the stub server and decoders, makes
 * sure a WorkManager exists, builds PlayerActivity through its lifecycle and fires surfaceCreated
 * on the view's fake surface. initPlayer then calls init and waits until onPlayerReady has handed
 * over the player with Events registered on it; tearDown releases the view, ends the activity and
 * resets the offline singletons. Static helpers build init params and find tracks, and shownCue
 * reads the first cue the subtitle view shows.
 */
package com.ralronia.aegis.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import androidx.media3.common.text.Cue;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.OfflineTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** An app screen with a VdoPlayerView, and what its player tells the app. */
public abstract class PlayerViewTestBase {

    /** An app screen whose layout holds a VdoPlayerView. */
    public static class PlayerActivity extends Activity {
        VdoPlayerView playerView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            playerView = new VdoPlayerView(this);
            // A fixed 640 by 360 size gives the view real dimensions under Robolectric's layout.
            root.addView(playerView, new FrameLayout.LayoutParams(640, 360));
            setContentView(root);
        }
    }

    /** Records what the player tells its listeners. */
    public static class Events implements VdoPlayer.PlaybackEventListener {
        /**
         * These fields are written by player callbacks and read by lambdas polled in idleUntil, so
         * the list is thread safe and the single values are volatile.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public volatile ErrorDescription error;
        public volatile PlayerOption option;
        public volatile float speed;

        public void onPlaybackStarted(VdoInitParams params) { calls.add("started"); }
        public void onLoading(VdoInitParams params) { calls.add("loading"); }
        public void onSeek(long targetPos) { }
        public void onPositionChanged(long position) { }
        public void onLoadError(VdoInitParams params, ErrorDescription e) { calls.add("loadError"); error = e; }
        public void onError(VdoInitParams params, ErrorDescription e) { calls.add("error"); error = e; }
        public void onMediaLoaded(VdoInitParams params) { calls.add("mediaLoaded"); }
        public void onTracksChanged(Track[] a, Track[] b) { calls.add("tracks"); }
        public void onTimelineChanged(VdoTimeLine timeline, int reason) { }
        public void onPlayerStateChanged(boolean playWhenReady, int state) { }
        public void onPlaybackSpeedChanged(float s) { speed = s; }
        public void onPlayerOptionChanged(PlayerOption o) { option = o; }
    }

    protected ActivityController<PlayerActivity> controller;
    protected VdoPlayerView view;
    protected VdoPlayer player;
    protected final Events events = new Events();

    @Before
    public void startScreen() throws Exception {
        TestServer.start();
        TestServer.addDecoders();
        // WorkManager.initialize throws when WorkManager is already set up, so it is called only
        // when it is not.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        view = controller.get().playerView;
        // Robolectric's fake surface holder does not notify its callbacks by itself, so
        // surfaceCreated is fired by hand to give the view a surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view.surfaceView.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** VdoPlayerView.init as an app calls it; the player comes with onPlayerReady. */
    protected void initPlayer() {
        view.init(new PlayerHost.InitializationListener() {
            public void onPlayerReady(PlayerHost host, VdoPlayer p, boolean ready) {
                // The player is only available through this callback; initPlayer polls this field
                // to know init has finished.
                player = p;
                p.addEventListener(events);
            }
            public void onInitializationFailed(PlayerHost host, ErrorDescription error) { }
            public void onInitialized() { }
        });
        TestServer.idleUntil(() -> player != null);
    }

    /** Ends the screen, and the SDK's download singletons, which would keep this test's application and files. */
    @After
    public void tearDown() throws Exception {
        // view is null when startScreen failed before the activity was built, leaving nothing to
        // release.
        if (view == null) {
            return;
        }
        // The view is released and its playback session cleared before the activity goes through
        // pause, stop and destroy; the singletons are reset last.
        view.release();
        view.clearPlaybackSession();
        controller.pause().stop().destroy();
        OfflineTestSupport.reset();
    }

    static VdoInitParams video(String id) throws Exception {
        // The otp is the id plus "-otp" and the playbackInfo is the encoded id, the same pair
        // fetchOptions sends.
        return new VdoInitParams.Builder().setOtpRaw(id + "-otp").setPlaybackInfo(VdoUtils.encodeVideoId(id)).build();
    }

    /** An external content URL with its licence URL, which the player is given for a URL it plays. */
    static VdoInitParams external(String url) {
        return new VdoInitParams.Builder().setOtpAndToken(url, "https://dev.videoplatform.example/api/licence").build();
    }

    /**
     * Returns the first track of the given type whose language and bitrate match; a null language
     * or a zero bitrate matches any, and null is returned when nothing matches.
     */
    static Track track(Track[] tracks, int type, String language, int bitrate) {
        for (Track t : tracks) {
            if (t.type == type && (language == null || language.equals(t.language)) && (bitrate == 0 || t.bitrate == bitrate)) {
                return t;
            }
        }
        return null;
    }

    protected String shownCue() {
        // The cue view keeps its cues in a private field named cues, read here by reflection; null
        // stands for no cue shown.
        List<Cue> cues = ReflectionHelpers.getField(view.subtitleView.cueView, "cues");
        return cues == null || cues.isEmpty() ? null : String.valueOf(cues.get(0).text);
    }
}
