/*
 * Drives the player UI platform view as Dart would, through a fresh PluginHost that setUp builds
 * for each test and tearDown closes, so each test's player sessions, services and offline state
 * end with it. Most tests create the view, wait for the plugin's onPlatformPlayerCreated call on
 * the view's channel, then send method calls such as load and check both the replies and the calls
 * and events that the plugin sent to Dart. The view id in a channel name, 0 or 7, must match the
 * id given to createView or the factory.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralronia.aegis.R;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The player UI platform view as Dart drives it through its per-view channels. */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerUiViewTest {
    /**
     * Both channel names end with the view id, so they match only the view that is created with id
     * 0.
     */
    private static final String PLAYER = "com.ralronia.flutter.vdoplayer_0";
    private static final String EVENTS = "com.ralronia.flutter.vdoplayer.events_0";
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
    public void viewLoadsAndPlaysAVideoAndAnswersPositionsAndDuration() {
        // The params map is encoded with the standard codec, as Dart's creation params are; other
        // tests pass null for none.
        host.createView("com.ralronia.flutter/vdoplayerui", 0, Map.of("showControls", false, "aspectRatio", 16 / 9.0));
        // Events arrive on EVENTS only after this listen call, and PluginHost.callsTo decodes each
        // one as an "event" call whose arguments are the event map.
        host.call(EVENTS, "listen", null);
        // The created call carries the view id as its argument.
        assertEquals(0, host.awaitCall(PLAYER, "onPlatformPlayerCreated"));

        // Load is sent without waiting, so the onLoaded call the plugin makes while loading can be
        // checked first; load's own reply is awaited further down.
        Object[] load = host.call(PLAYER, "load", Map.of("restore", false,
                "embedInfo", Map.of("otp", "v1-otp", "playbackInfo", V1_PLAYBACK_INFO, "autoplay", true)));
        Map<?, ?> loaded = (Map<?, ?>) host.awaitCall(PLAYER, "onLoaded");
        assertEquals("v1-otp", loaded.get("otp"));
        assertEquals(true, loaded.get("autoplay"));
        assertEquals(V1_PLAYBACK_INFO, loaded.get("playbackInfo"));
        // reply[1] is set only when load's reply arrives, and reply[0] then holds the decoded map
        // with mediaId.
        host.idleUntil(() -> load[1] != null);
        assertEquals("v1", ((Map<?, ?>) load[0]).get("mediaId"));
        // The expected values are Long because the standard codec decodes a Java long as a Long,
        // and equals would fail against an Integer.
        assertEquals(6000L, host.callAndWait(PLAYER, "getDuration", null));
        assertEquals(true, host.callAndWait(PLAYER, "getPlayWhenReady", null));

        // Polls until the position passes 500, which shows that autoplay is advancing playback.
        // Each poll is a callAndWait, which idles the looper itself.
        host.idleUntil(() -> (Long) ((Map<?, ?>) host.callAndWait(PLAYER, "getPlaybackAndBufferedPositions", null)).get("position") > 500);
        Map<?, ?> positions = (Map<?, ?>) host.callAndWait(PLAYER, "getPlaybackAndBufferedPositions", null);
        assertTrue(positions.toString(), (Long) positions.get("bufferedPosition") >= (Long) positions.get("position"));

        // The reply is a Boolean: true for "fr" and false for "de" with this video.
        assertEquals(true, host.callAndWait(PLAYER, "setSubtitleLanguage", "fr"));
        assertEquals(false, host.callAndWait(PLAYER, "setSubtitleLanguage", "de"));
        host.callAndWait(PLAYER, "setPlaybackSpeed", 1.5);
        // The new speed is checked through the onPlaybackSpeedChanged event map rather than
        // through setPlaybackSpeed's reply.
        host.idleUntil(() -> host.callsTo(EVENTS).stream().anyMatch(e -> e.arguments instanceof Map
                && "onPlaybackSpeedChanged".equals(((Map<?, ?>) e.arguments).get("name")) && ((Map<?, ?>) e.arguments).get("value").equals(1.5)));
    }

    @Test
    public void aLoadWithAutoplayFalseStaysPaused() {
        host.createView("com.ralronia.flutter/vdoplayerui", 0, null);
        host.call(EVENTS, "listen", null);
        host.awaitCall(PLAYER, "onPlatformPlayerCreated");

        host.call(PLAYER, "load", Map.of("restore", false,
                "embedInfo", Map.of("otp", "v1-otp", "playbackInfo", V1_PLAYBACK_INFO, "autoplay", false)));
        assertEquals(false, ((Map<?, ?>) host.awaitCall(PLAYER, "onLoaded")).get("autoplay"));
        // Waits for the ready state first, so that a paused player is not mistaken for one that
        // has not loaded yet.
        host.idleUntil(() -> host.callsTo(EVENTS).stream().anyMatch(e -> e.arguments instanceof Map
                && "PlaybackState.ready".equals(((Map<?, ?>) e.arguments).get("playbackState"))));
        // Idles for one second of wall-clock time, long enough for a playing player to move past
        // position 0.
        long end = System.currentTimeMillis() + 1000;
        host.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(false, host.callAndWait(PLAYER, "getPlayWhenReady", null));
        assertEquals(0L, ((Map<?, ?>) host.callAndWait(PLAYER, "getPlaybackAndBufferedPositions", null)).get("position"));
    }

    @Test
    public void anUnknownVideoIsALoadError() {
        host.createView("com.ralronia.flutter/vdoplayerui", 0, null);
        host.awaitCall(PLAYER, "onPlatformPlayerCreated");

        // This load fails. The plugin both calls onLoadError on Dart and answers load with an
        // error, and both carry the same message.
        Object[] load = host.call(PLAYER, "load", Map.of("restore", false, "embedInfo", Map.of("otp", "x-otp", "playbackInfo", "eyJ2aWRlb0lkIjoibm9zdWNodmlkZW8ifQ==")));
        Map<?, ?> error = (Map<?, ?>) ((Map<?, ?>) host.awaitCall(PLAYER, "onLoadError")).get("errorDescription");
        assertEquals(5135, error.get("code"));
        assertEquals(404, error.get("subCode"));
        host.idleUntil(() -> load[1] != null);
        // call() stores a decode failure as "error " plus the exception, so the error reply
        // appears here as a FlutterException string.
        assertEquals("error io.flutter.plugin.common.FlutterException: " + error.get("errorMsg"), load[0]);
    }

    @Test
    public void setResizeModeIsAnswered() {
        host.createView("com.ralronia.flutter/vdoplayerui", 0, null);
        host.awaitCall(PLAYER, "onPlatformPlayerCreated");
        // A null reply is a success with no value, unlike the "notImplemented" string that call()
        // gives when no handler answers.
        assertEquals(null, host.callAndWait(PLAYER, "setResizeMode", "ResizeMode.zoom"));
    }

    @Test
    public void onBackPressedAndSetPlayWhenReadyAreAnswered() {
        host.createView("com.ralronia.flutter/vdoplayerui", 0, null);
        host.awaitCall(PLAYER, "onPlatformPlayerCreated");
        assertEquals(false, host.callAndWait(PLAYER, "onBackPressed", null));
        assertEquals(null, host.callAndWait(PLAYER, "setPlayWhenReady", false));
    }

    @Test
    public void aViewInAnActivityThatIsNoFragmentActivityReportsItAndIsDisposed() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // The plugin is reattached to a plain Activity, and the view is made through the factory
        // directly, so its channel uses id 7.
        host.plugin.onAttachedToActivity(() -> plain);
        PlatformView view = host.plugin.uiPlatformViewFactory.create(plain, 7, null);
        // The view is put into the activity's window before the platform exception is awaited.
        plain.setContentView(view.getView());
        Map<?, ?> error = (Map<?, ?>) ((Map<?, ?>) host.awaitCall("com.ralronia.flutter.vdoplayer_7", "onPlatformException")).get("errorDescription");
        assertEquals(-101, error.get("code"));
        view.dispose();
    }

    @Test
    public void aViewMadeAfterTheActivityWasRecreatedHoldsItsPlayerInTheNewActivity() {
        ActivityController<FlutterFragmentActivity> controller = Robolectric.buildActivity(FlutterFragmentActivity.class);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        FlutterFragmentActivity recreated = controller.setup().get();
        // Imitates a configuration change: the plugin detaches, then reattaches to a newly built
        // activity, and the view made after that must put its fragment in that activity.
        host.plugin.onDetachedFromActivityForConfigChanges();
        host.plugin.onReattachedToActivityForConfigChanges(() -> recreated);
        PlatformView view = host.plugin.uiPlatformViewFactory.create(recreated, 7, null);
        recreated.setContentView(view.getView());
        assertEquals(false, host.awaitCall("com.ralronia.flutter.vdoplayer_7", "onFullscreenAction"));
        assertTrue(recreated.getSupportFragmentManager().findFragmentByTag("VdoPlayerUIFragment") != null);
        view.dispose();
    }

    @Test
    public void aViewDisposedBeforeItReachedAWindowIsDisposed() {
        // The view is disposed before it was ever added to a window; the test passes as long as no
        // exception is thrown.
        host.plugin.uiPlatformViewFactory.create(host.activity, 7, null).dispose();
    }
}
