package com.ralronia.aegis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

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

    /** Decoders a device has for the test clip: H.264 video and AAC audio. */
    public static void addDecoders() {
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = mime.startsWith("video") ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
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
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context,
                new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()));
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
