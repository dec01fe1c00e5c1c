/*
 * Keeps a process-wide localized dictionary, made of a map from numeric error codes to ErrorInfo
 * entries and a map of player UI strings, plus a text direction flag. JSON passed in is saved to
 * AegisPrefs and then parsed. A null or empty argument falls back to the last saved JSON, so
 * getInstance can restore state on startup by loading the English dictionary and the saved
 * direction. Both load methods replace state in place, so callers holding the maps see the new
 * contents.
 */
package com.ralronia.aegis.core.network;

import android.content.Context;
import android.util.Log;

import com.ralronia.aegis.core.dash.AegisPrefs;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.ErrorInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryProvider {
    /**
     * Created lazily by getInstance under the class lock; it is volatile so peekInstance readers
     * see the assigned reference, which is null until getInstance has run.
     */
    public static volatile DictionaryProvider instance;

    public final Map<Integer, ErrorInfo> errors = new HashMap<>();
    public final Map<String, String> messages = new HashMap<>();
    public int direction = 0;// 0 = ltr, 1 = rtl

    synchronized public static DictionaryProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryProvider();
            instance.loadDictionary(context, null, "en");
            instance.loadDirection(context, null);
        }
        return instance;
    }

    synchronized public static DictionaryProvider peekInstance() {
        return instance;
    }

    // gets localized mssg from a dictionary key
    public String getMessage(String key, String defaultValue) {
        // A missing key and a key mapped to null both yield defaultValue.
        if (messages.get(key) == null)
            return defaultValue;

        return messages.get(key);
    }

    public Map<Integer, ErrorInfo> getErrors() {
        // Returns the live map, which loadDictionary clears and refills, not a copy.
        return errors;
    }

    public void loadDirection(Context context, String direction) {
        AegisPrefs prefs = AegisPrefs.getInstance(context);
        String str = "ltr";

        // A non-null argument is saved even when it is empty.
        if (direction != null)
            prefs.putString("LANGUAGE", direction);

        if (direction == null || direction.isEmpty())
            direction = prefs.getString("LANGUAGE");

        // With nothing saved, direction keeps its previous value, and a JSON parse failure leaves
        // str as ltr, so direction becomes 0; for example {"DIRECTION":"rtl"} gives 1, and
        // anything else gives 0.
        if (direction != null && !direction.isEmpty()) {
            try {
                str = new JSONObject(direction).optString("DIRECTION", "ltr");
            } catch (JSONException e) {
                VdoUtils.logError("ErrorMdgProvider", Log.getStackTraceString(e));
            }
            if ("rtl".equals(str)) {
                this.direction = 1;
            } else {
                this.direction = 0;
            }
        }
    }

    /**
     * @param code     language code to load.
     * @param metadata json data represents the metadata of the dictionary.
     */
    public void loadDictionary(Context context, String metadata, String code) {
        Map<Integer, ErrorInfo> errors = new HashMap<>();
        Map<String, String> messages = new HashMap<>();
        // Each language is stored under its own preference key, so code "en" gives
        // "errors_messageen".
        String key = "errors_message" + code;

        AegisPrefs prefs = AegisPrefs.getInstance(context);

        if (metadata != null) {
            prefs.putString(key, metadata);
        }

        if (metadata == null || metadata.isEmpty())
            metadata = prefs.getString(key);

        if (metadata != null && !metadata.isEmpty()) {
            try {
                JSONObject json = new JSONObject(metadata);

                // Expects DICTIONARY.PLAYER_UI, DICTIONARY.ERROR_CODES and ERROR_CODE_MAP; if any
                // of them is missing, this throws and jumps to the catch.
                JSONObject playerUiJson =
                        json.getJSONObject("DICTIONARY").getJSONObject("PLAYER_UI");
                JSONObject describeJson =
                        json.getJSONObject("DICTIONARY").getJSONObject("ERROR_CODES");
                JSONObject codesJson =
                        json.getJSONObject("ERROR_CODE_MAP");

                Iterator<String> playerUiKeys = playerUiJson.keys();

                Iterator<String> codeKeys = codesJson.keys();
                // Each error key fans out to every code in its codes array, and all of them share
                // that key's description; a code listed under two keys keeps the entry from the
                // key iterated later.
                while (codeKeys.hasNext()) {
                    String errorKey = codeKeys.next();
                    // codes
                    JSONObject errorMapJson = codesJson.getJSONObject(errorKey);
                    JSONArray codesJsonArray = errorMapJson.getJSONArray("codes");
                    // describe
                    String describe = describeJson.getString(errorKey);
                    // populate
                    for (int i = 0; i < codesJsonArray.length(); i++) {
                        int errorCode = codesJsonArray.getInt(i);
                        errors.put(errorCode, new ErrorInfo(errorCode, errorKey, describe));
                    }
                }

                // Runs after the error loop, so a failure there leaves messages empty.
                while (playerUiKeys.hasNext()) {
                    String mssgKey = playerUiKeys.next();
                    String mssg = playerUiJson.optString(mssgKey);
                    messages.put(mssgKey, mssg);
                }

            } catch (Exception e) {
                VdoUtils.logError("ErrorMdgProvider", Log.getStackTraceString(e));
            }
            // Runs even after a caught exception, so whatever was parsed before the failure
            // replaces the old contents, possibly as empty maps.
            this.errors.clear();
            this.errors.putAll(errors);

            this.messages.clear();
            this.messages.putAll(messages);
        }
    }

    public int getDirection() {
        return direction;
    }
}
