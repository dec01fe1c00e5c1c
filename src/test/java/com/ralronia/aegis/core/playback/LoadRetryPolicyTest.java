/*
 * Checks LoadRetryPolicy, a Media3 LoadErrorHandlingPolicy. It builds LoadErrorInfo values around
 * a fixed segment URI and reads back retry delays, minimum retry counts and fallback choices.
 * Delays grow with the error count and stop at 5000 ms. FileNotFoundException and a
 * malformed-manifest ParserException give C.TIME_UNSET, which Media3 takes as "do not retry".
 */
package com.ralronia.aegis.core.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadRetryPolicyTest {

    private final LoadRetryPolicy policy = new LoadRetryPolicy();

    /**
     * Wraps the exception in a media load error, where count is the number of failures so far for
     * this load.
     */
    private static LoadErrorHandlingPolicy.LoadErrorInfo error(IOException e, int count) {
        LoadEventInfo event = new LoadEventInfo(0, new DataSpec(Uri.parse("https://host/seg.m4s")),
                Uri.EMPTY, Collections.emptyMap(), 0, 0, 0);
        return new LoadErrorHandlingPolicy.LoadErrorInfo(event, new MediaLoadData(C.DATA_TYPE_MEDIA), e, count);
    }

    @Test
    public void retriesBackOffLinearlyUpToFiveSecondsButNotForFatalErrors() {
        assertEquals(0, policy.getRetryDelayMsFor(error(new IOException(), 1)));
        // Counts 1 and 3 give 0 and 2000, which fits 1000 ms per error after the first; count 9 is
        // held at the 5000 ms cap.
        assertEquals(2000, policy.getRetryDelayMsFor(error(new IOException(), 3)));
        assertEquals(5000, policy.getRetryDelayMsFor(error(new IOException(), 9)));
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(error(new FileNotFoundException(), 1)));
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(
                error(ParserException.createForMalformedManifest("bad", null), 1)));
    }

    @Test
    public void retryCountsAndFallbacks() {
        // The non-media type asks for 6 retries, while media asks for 3.
        assertEquals(6, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MANIFEST + 3));
        assertEquals(3, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA));

        LoadErrorHandlingPolicy.FallbackSelection location = policy.getFallbackSelectionFor(
                new LoadErrorHandlingPolicy.FallbackOptions(3, 1, 3, 0), error(new IOException(), 1));
        assertEquals(LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION, location.type);
        assertEquals(300_000, location.exclusionDurationMs);
        LoadErrorHandlingPolicy.FallbackSelection track = policy.getFallbackSelectionFor(
                new LoadErrorHandlingPolicy.FallbackOptions(1, 1, 3, 1), error(new IOException(), 1));
        assertEquals(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK, track.type);
        assertEquals(60_000, track.exclusionDurationMs);
        // One location and one track, both excluded, leave nothing to fall back to, so the result
        // is null.
        assertNull(policy.getFallbackSelectionFor(
                new LoadErrorHandlingPolicy.FallbackOptions(1, 1, 1, 1), error(new IOException(), 1)));
    }
}
