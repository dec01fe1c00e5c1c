/*
 * Persists playback speed, quality index and caption language in a private shared-preferences
 * file, with each save written asynchronously by apply. The lazily created singleton holds no
 * state of its own; every call takes a Context to open the file.
 */
package com.ralronia.aegis.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores session playback preferences (speed, quality, caption) in shared preferences.
 */

public class SessionPrefs {

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com_ralronia_aegis_session", Context.MODE_PRIVATE);
    }

    public static SessionPrefs instance;

    /**
     * The method is synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SessionPrefs getInstance() {
        if (instance == null) instance = new SessionPrefs();
        return instance;
    }

    public void saveSpeed(Context context, float speed) {
        getPrefs(context).edit().putFloat("speed", speed).apply();
    }

    public float getSpeed(Context context) {
        // An unset speed reads as 1f; an unset quality reads as 0, and an unset caption reads as
        // null.
        return getPrefs(context).getFloat("speed", 1f);
    }

    public void saveQuality(Context context, int quality) {
        getPrefs(context).edit().putInt("quality", quality).apply();
    }

    public int getQuality(Context context) {
        return getPrefs(context).getInt("quality", 0);
    }

    public void saveCaption(Context context, final String languageCode) {
        getPrefs(context).edit().putString("caption", languageCode).apply();
    }

    public String getCaption(Context context) {
        return getPrefs(context).getString("caption", null);
    }
}
