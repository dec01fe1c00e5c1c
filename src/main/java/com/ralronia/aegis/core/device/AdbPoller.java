/*
 * Polls the global ADB setting on the main thread and calls the listener each time it reads as on,
 * rescheduling itself until stopped. start stores the listener and posts the first check after
 * 3000 ms. run reads AdbStatus and reposts itself only while a listener is set. stop clears the
 * listener and removes any pending post, which ends the loop.
 */
package com.ralronia.aegis.core.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public final class AdbPoller implements Runnable {
    public interface Listener {
        void onAdbEnabled();
    }

    public final Context context;
    public final int intervalMs;
    public final Handler handler;
    public final Random random;
    public Listener listener;

    public AdbPoller(Context context) {
        this.context = context;
        intervalMs = 3000;
        handler = new Handler(Looper.getMainLooper());
        random = new Random();
    }

    public void start(Listener listener) {
        this.listener = listener;
        handler.postDelayed(this, intervalMs);
    }

    public void stop() {
        listener = null;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        boolean adbEnabled = AdbStatus.isAdbEnabled(context);
        if (adbEnabled && listener != null) {
            listener.onAdbEnabled();
        }
        if (listener != null) {  // poll again only if not stopped
            // nextInt(4) yields 0 to 3 whole seconds, so the next check comes 3000 to 6000 ms
            // later; for example, 2 gives 5000 ms.
            int randDelay = random.nextInt(4) * 1000;  // add a random delay up to 3 seconds
            handler.postDelayed(this, intervalMs + randDelay);
        }
    }
}
