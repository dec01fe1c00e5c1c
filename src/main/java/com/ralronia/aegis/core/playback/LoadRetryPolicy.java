/*
 * Tells Media3's loader how to react when a load fails. It decides which errors end retrying, how
 * long to wait before the next attempt, how many retries a loadable is guaranteed, and which
 * fallback to take. The loader consults getFallbackSelectionFor to exclude a location or track,
 * and getRetryDelayMsFor to time retries of the same load.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LoadRetryPolicy implements LoadErrorHandlingPolicy {
    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;
        // Parse failures, missing files, blocked cleartext, unexpected loader errors and
        // out-of-range positions return C.TIME_UNSET, which stops retrying. Every other error
        // waits (errorCount - 1) seconds, capped at 5000 ms: the first error retries at 0 ms, the
        // third at 2000 ms, and the seventh or later at 5000 ms.
        return ((exception instanceof ParserException) || (exception instanceof FileNotFoundException) || (exception instanceof HttpDataSource.CleartextNotPermittedException) || (exception instanceof Loader.UnexpectedLoaderException) || DataSourceException.isCausedByPositionOutOfRange(exception)) ? C.TIME_UNSET : Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // Progressive live streams get the library's live minimum retry count, and every other
        // data type gets the standard minimum.
        return dataType == C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE
                ? DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT_PROGRESSIVE_LIVE
                : DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT;
    }

    @Override
    public LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(LoadErrorHandlingPolicy.FallbackOptions fallbackOptions, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        // Location fallback wins over track fallback when both are available. Returning null
        // selects no fallback.
        if (fallbackOptions.isFallbackAvailable(FALLBACK_TYPE_LOCATION)) {
            return new LoadErrorHandlingPolicy.FallbackSelection(FALLBACK_TYPE_LOCATION,
                    DefaultLoadErrorHandlingPolicy.DEFAULT_LOCATION_EXCLUSION_MS);
        }
        if (fallbackOptions.isFallbackAvailable(FALLBACK_TYPE_TRACK)) {
            return new LoadErrorHandlingPolicy.FallbackSelection(FALLBACK_TYPE_TRACK,
                    DefaultLoadErrorHandlingPolicy.DEFAULT_TRACK_EXCLUSION_MS);
        }
        return null;
    }
}
