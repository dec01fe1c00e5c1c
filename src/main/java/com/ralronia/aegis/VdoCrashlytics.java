package com.ralronia.aegis;

import android.content.Context;

import com.ralronia.aegis.core.download2.DbAdapter;

/**
 * Records crashes that escape the SDK's own code in the crash log (is_handled = 0), for
 * CrashLogSyncer to upload; the crash then goes on to the handler that was set before.
 */
public final class VdoCrashlytics {

    /**
     * Read and written only inside the synchronized init, so the class lock guards it.
     */
    private static boolean installed;

    private VdoCrashlytics() {
    }

    /** Installs the handler once per process; later calls do nothing. */
    public static synchronized void init(Context context) {
        if (installed) return;
        installed = true;
        final DbAdapter dbAdapter = DbAdapter.getInstance(context.getApplicationContext());
        // Captured before replacing it, so that crashes still reach the handler that was set
        // before.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                // written at once: the process ends after this handler
                if (isFromSdk(throwable)) dbAdapter.writeCrashLog(throwable, null, false);
            } finally {
                // This runs in finally, so a failure while writing the log still passes the crash
                // on. With no previous handler, nothing more runs here.
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }

    /** True when a frame of the throwable or of one of its causes is in the SDK's packages. */
    private static boolean isFromSdk(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            for (StackTraceElement element : t.getStackTrace()) {
                // The prefix match counts any package under "com.ralronia.", not only this one.
                if (element.getClassName().startsWith("com.ralronia.")) return true;
            }
        }
        return false;
    }
}
