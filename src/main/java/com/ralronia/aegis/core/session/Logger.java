package com.ralronia.aegis.core.session;

import android.content.Context;

import com.ralronia.aegis.core.dash.VdoUtils;

/**
 * The analytics sessions' logger: one instance per process, and static log calls that go to the
 * SDK's log.
 */
public final class Logger {

    /**
     * Made on first getInstance. The context is not used, and every call returns the same
     * instance.
     */
    public static Logger instance;

    private Logger() {
    }

    public static synchronized Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    /**
     * The static log calls need no instance.
     */
    public static void info(String tag, String message) {
        VdoUtils.logInfo(tag, message);
    }

    public static void debug(String tag, String message) {
        VdoUtils.logDebug(tag, message);
    }

    public static void error(String tag, String message) {
        VdoUtils.logError(tag, message);
    }

    /**
     * Same as error.
     */
    public static void e(String tag, String message) {
        VdoUtils.logError(tag, message);
    }
}
