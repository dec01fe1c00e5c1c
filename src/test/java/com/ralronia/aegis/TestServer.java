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

    /** A device's decoders for the clip's video/avc and audio/mp4a-latm; they pass their input through. */
    public static void addDecoders() {
        addDecoder("video/avc", MediaFormat.createVideoFormat("video/avc", 1920, 1080),
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel51);
        addDecoder("audio/mp4a-latm", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2),
                MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0);
    }

    private static void addDecoder(String type, MediaFormat format, int profile, int level) {
        String name = "c2.example." + type.replaceAll("\\W", ".") + ".decoder";
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel});
        if (type.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, (in, out) -> out.put(in)));
    }

    /** Starts WorkManager as its startup provider does in an app (Robolectric creates no providers). */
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
