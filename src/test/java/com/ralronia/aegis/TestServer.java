package com.ralronia.aegis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubs.server.VideoPlatformServer;

/**
 * Starts the server replacement, gives Robolectric the decoders a device has and runs the app's
 * services as a device does, runs the loopers.
 */
public final class TestServer {
    /** The app's services that are running, by class name: one each, whether started or bound. */
    public static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This is static and only grows across tests in the JVM, so every start command gets a
     * distinct id.
     */
    private static int startId;

    public static void start() throws Exception {
        VideoPlatformServer.start();
        VideoPlatformServer.clear();
    }

    /** Decoders a device has for the test clip: H.264 video and AAC audio. */
    public static void addDecoders() {
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = mime.startsWith("video") ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            // These profile and level values are what the decoder claims, so a track needing more
            // than AVC High at level 5.1 finds no decoder.
            level.level = mime.startsWith("video") ? MediaCodecInfo.CodecProfileLevel.AVCLevel51 : 0;
            String name = "test.decoder." + mime;
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level});
            if (mime.startsWith("video")) {
                caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build());
            // video frames pass through (nothing shows them); each AAC frame of the served mono clip
            // decodes to 1024 samples of 16-bit silence, so the audio clock runs as on a device
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, mime.startsWith("video")
                    ? (in, out) -> out.put(in) : (in, out) -> out.put(new byte[in.hasRemaining() ? 2048 : 0])));
        }
    }

    /** Starts WorkManager as its startup provider does in an app's main process (Robolectric creates no providers). */
    public static void startWorkManager(Context context) {
        // setDelegate replaces the instance any earlier test left, so each test schedules on a
        // WorkManager for its own context.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context,
                new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()));
    }

    /** The app's service that the intent names, created once, as Android creates it. */
    private static ServiceController<? extends Service> service(Intent intent) {
        // The intent must name its component; an implicit intent has none and fails here.
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                // A class that cannot be found fails the test rather than silently skipping the
                // intent.
                throw new IllegalStateException(e);
            }
        });
    }

    /** Hands each intent that the app started a service with to that service, as Android does. */
    public static void startServices(Application app) {
        Intent intent;
        // This drains the queue, so services started during another's start command are handled in
        // the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // No flags are passed, and each start gets the next id.
            service(intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Binds the app's services as Android does (Robolectric answers a bind with no service): the
     * connection gets the service's name and the binder of its onBind.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BoundServices extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // A service that is not running yet is created here without onStartCommand, as a bind
            // alone does on a device.
            Service service = service(intent).get();
            IBinder binder = service.onBind(intent);
            // Posted rather than called, so the connection arrives after bindService returns;
            // tests must run the main looper to see it.
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        }
    }

    /** Ends the app's services. */
    public static void stopServices() {
        // Destroying runs each service's onDestroy, and clearing lets the next test create fresh
        // instances.
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Looper time moves 10 ms per round so delayed posts become due, and the sleep gives
            // other threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
