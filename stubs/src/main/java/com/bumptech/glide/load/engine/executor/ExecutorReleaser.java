// Stand-in for a helper of an obfuscated library build that no registry serves, written from its
// one caller (com.google.common.util.concurrent.ResourceReleaser): releases an executor.
package com.bumptech.glide.load.engine.executor;

import java.util.concurrent.ExecutorService;

public final class ExecutorReleaser {
    public static void release(ExecutorService executor) {
        executor.shutdown();
    }
}
