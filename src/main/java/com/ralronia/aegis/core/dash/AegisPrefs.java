/*
 * Persists settings in one private SharedPreferences file through a lazily created shared
 * instance, writing with apply so each put returns before the disk write finishes. Languages are
 * saved as JSON text under their locale. loadLanguage rebuilds a LanguageInfo from that text only
 * when an errors_message entry for the same locale is also stored.
 */
package com.ralronia.aegis.core.dash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralronia.aegis.core.fetch.LanguageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AegisPrefs {
    public static AegisPrefs instance;
    public SharedPreferences preferences;

    public AegisPrefs(Context context) {
        preferences = context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
    }

    /**
     * Lazy singleton: the Context passed on the first call picks the preferences file handle, and
     * every later call returns that same object whatever Context it is given.
     */
    public static AegisPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AegisPrefs(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * The entry is keyed by locale, so saving a second language with the same locale replaces the
     * first. On a JSONException nothing is stored.
     */
    public void saveLanguage(LanguageInfo languageInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", languageInfo.getCode());
            json.put("name", languageInfo.getLabel());
            json.put("language", languageInfo.getLocale());
            // Stored as the text that loadLanguage reads back: priority 1 is "rtl".
            json.put("direction", languageInfo.getPriority() == 1 ? "rtl" : "ltr");
            json.put("hash", languageInfo.getDisplayName());
            putString(languageInfo.getLocale(), json.toString());
        } catch (JSONException e) {
        }
    }

    public LanguageInfo loadLanguage(String languageCode) {
        String json = getString(languageCode);
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // optString yields an empty string for a missing key, so an entry lacking a field
                // still loads with that field blank.
                String id = jsonObject.optString("id");
                String name = jsonObject.optString("name");
                String language = jsonObject.optString("language");
                String hash = jsonObject.optString("hash");
                String direction = jsonObject.optString("direction");
                // 1 marks a right-to-left language, 0 left-to-right
                int priority;
                if ("rtl".equals(direction)) {
                    priority = 1;
                } else {
                    priority = 0;
                }
                // A stored language is returned only if an errors_message entry exists for its
                // locale. For example, locale "fr" needs the key "errors_messagefr"; otherwise the
                // result is null, as for a missing entry.
                if (getString("errors_message" + language) != null) {
                    return new LanguageInfo(id, name, language, priority, hash);
                } else {
                    return null;
                }
            } catch (JSONException e) {
                VdoUtils.logError(AegisPrefs.class.getName(), Log.getStackTraceString(e));
            }
        }
        return null;
    }
}
