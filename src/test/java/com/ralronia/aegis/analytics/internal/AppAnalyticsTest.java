/*
 * Checks under Robolectric, where the native library does not load, that AppAnalytics flags
 * nothing and that its status code depends only on whether a debug port is open.
 */
package com.ralronia.aegis.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAnalyticsTest {

    @Test
    public void withoutTheNativeLibraryNothingIsFlaggedAndTheCodeOnlyCarriesTheDebugPort() {
        Context context = RuntimeEnvironment.getApplication();
        AppAnalytics analytics = new AppAnalytics();

        // The native library is asserted absent first, so the flagged result below is read in that
        // state.
        assertFalse(analytics.isNativeLoaded());
        assertFalse(analytics.isFlagged(context));
        // bit 1 (flagged) is clear; bit 0 is the debug port; Base64 without a newline
        assertEquals(AppAnalytics.hasDebugPortOpen() ? "AQ==" : "AA==", analytics.getStatusCode(context));
    }
}
