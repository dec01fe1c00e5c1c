// Stand-in for a helper of an obfuscated library build that no registry serves, written from its
// one caller (com.google.common.util.concurrent.c_2): releases an executor.
package com.bumptech.glide.load.engine.executor;

import java.util.concurrent.ExecutorService;

public final class a_2 {
    public static void a(ExecutorService executor) {
        executor.shutdown();
    }
}
