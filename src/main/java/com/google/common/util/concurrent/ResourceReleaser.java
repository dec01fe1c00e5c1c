/*
 * Releases an object according to its runtime type: it closes AutoCloseable objects, hands
 * executor services to ExecutorReleaser, recycles TypedArray objects and releases media retrievers
 * and MediaDrm. Any other object goes to UnreleasableResource.reject. Exceptions thrown by close
 * or the release calls propagate to the caller.
 */
package com.google.common.util.concurrent;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.load.engine.executor.ExecutorReleaser;

import java.util.concurrent.ExecutorService;

public abstract class ResourceReleaser {
    public static void release(Object obj) throws Exception {
        // AutoCloseable is tested first, so an object that also matches a later branch is only
        // closed.
        if (obj instanceof AutoCloseable) {
            ((AutoCloseable) obj).close();
            return;
        }
        if (obj instanceof ExecutorService) {
            ExecutorReleaser.release((ExecutorService) obj);
        } else if (obj instanceof TypedArray) {
            ((TypedArray) obj).recycle();
        } else if (obj instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) obj).release();
        } else if (obj instanceof MediaDrm) {
            ((MediaDrm) obj).release();
        } else {
            // Any other type is passed on unchanged to UnreleasableResource.reject.
            UnreleasableResource.reject(obj);
        }
    }
}
