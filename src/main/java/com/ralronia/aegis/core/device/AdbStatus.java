/*
 * Reads Settings.Global.ADB_ENABLED, treating any nonzero value as enabled and an absent setting
 * as disabled.
 */
package com.ralronia.aegis.core.device;

import android.content.Context;
import android.provider.Settings;

public abstract class AdbStatus {

    public static boolean isAdbEnabled(Context context) {
        int enabled = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0);
        return enabled != 0;
    }
}
