package com.ralronia.aegis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubs.server.VideoPlatformServer;

/** Starts the server replacement, gives Robolectric the decoders a device has, runs the loopers. */
public final class TestServer {

    public static void start() throws Exception {
        VideoPlatformServer.start();
        VideoPlatformServer.clear();
    }

    /** Gives the decoders of the served clip: H.264 video and AAC audio, passing samples through. */
    public static void addDecoders() {
        MediaCodecInfo.CodecProfileLevel avcMain = new MediaCodecInfo.CodecProfileLevel();
        avcMain.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        avcMain.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360))
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {avcMain})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}));
        addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)));
    }

    private static void addDecoder(MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities) {
        MediaCodecInfo.CodecCapabilities caps = capabilities.build();
        String name = "decoder." + caps.getMimeType();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /** A WorkManager of this test's application that runs its work on the calling thread. */
    public static void initWorkManager(Context context) {
        // its scheduler runs work only in the process it counts as the app's own, and delayed work
        // once the main looper's clock has passed the delay
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run)
                .setDefaultProcessName(Application.getProcessName()).setClock(SystemClock::uptimeMillis).build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(context, configuration,
                new WorkManagerTaskExecutor(Runnable::run)));
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
