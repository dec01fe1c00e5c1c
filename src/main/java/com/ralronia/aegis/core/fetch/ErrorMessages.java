/*
 * Maps numeric error codes to readable messages. A static table is filled once, when the class
 * loads. getMessage first answers every code from 2000 to 2999 with one fixed message. After that
 * it prefers the description from a DictionaryProvider error map, when an instance is available
 * and holds that code, and otherwise falls back to the table, with "error" for codes the table
 * lacks.
 */
package com.ralronia.aegis.core.fetch;

import android.util.SparseArray;

import java.util.Map;

import com.ralronia.aegis.core.network.DictionaryProvider;

/**
 * A helper class for mapping error codes into error messages.
 */

public abstract class ErrorMessages {
    /**
     * Keyed by int error code. SparseArray keeps its keys sorted and searches them by binary
     * search, so the order of the puts below does not matter, as with 5156 placed before 5155.
     */
    public static final SparseArray<String> messages;
    static {
        messages = new SparseArray<>();
        // Code 0 reaches this entry only when the dictionary map has no entry for 0.
        messages.put(0 , "success");

        // Codes 3100 to 3108 all share one message, so the text alone does not tell them apart;
        // callers that need the exact cause must keep the code.
        messages.put(3100 , "meta data in bad format");
        messages.put(3101 , "meta data in bad format");
        messages.put(3102 , "meta data in bad format");
        messages.put(3103 , "meta data in bad format");
        messages.put(3104 , "meta data in bad format");
        messages.put(3105 , "meta data in bad format");
        messages.put(3106 , "meta data in bad format");
        messages.put(3107 , "meta data in bad format");
        messages.put(3108 , "meta data in bad format");

        messages.put(4010 , "token or otp null");
        messages.put(4011 , "invalid  token or otp");
        messages.put(4015 , "playback info null");
        messages.put(4016 , "playback info in bad format");
        messages.put(4017 , "playback info invalid");
        messages.put(4100 , "init params null");
        messages.put(4101 , "init params invalid");
        messages.put(4102 , "offline media not found");

        // 5110 to 5114 run general, unreachable, invalid request and server error, then end with
        // an http data source error.
        messages.put(5110 , "network error");
        messages.put(5111 , "network unreachable");
        messages.put(5112 , "network error, invalid request");
        messages.put(5113 , "network error, server error");
        messages.put(5114 , "http datasource network error");

        // In the 5120 and 5130 blocks the last digit picks the detail in the same order: 0
        // general, 1 network unreachable, 2 invalid request, 3 server error, 4 network io error.
        messages.put(5120 , "error getting meta data");
        messages.put(5121 , "error getting meta, network unreachable");
        messages.put(5122 , "error getting meta, invalid request");
        messages.put(5123 , "error getting meta, server error");
        messages.put(5124 , "error getting meta, network io error");

        // 5125 to 5129 reuse the texts of 5120 to 5124, except that 5126 gives the general text
        // where 5121 names an unreachable network. The two blocks can therefore only be told apart
        // by code.
        messages.put(5125 , "error getting meta data");
        messages.put(5126 , "error getting meta data");
        messages.put(5127 , "error getting meta, invalid request");
        messages.put(5128 , "error getting meta, server error");
        messages.put(5129 , "error getting meta, network io error");

        messages.put(5130 , "error getting manifest");
        messages.put(5131 , "error getting manifest, network unreachable");
        messages.put(5132 , "error getting manifest, invalid request");
        messages.put(5133 , "error getting manifest, server error");
        messages.put(5134 , "error getting manifest, network io error");

        // 5150 and 5153 share a text, and 5154 has no entry, so it falls back to "error".
        messages.put(5150 , "key request failed");
        messages.put(5151 , "key request failed, network io error");
        messages.put(5152 , "key request failed, server error");
        messages.put(5153 , "key request failed");
        messages.put(5156 , "key request failed, unable to establish a secure connection.");
        messages.put(5155 , "License url failure.");

        messages.put(5160 , "offline source error");
        messages.put(5161 , "offline source error, file not found");
        messages.put(5162 , "Media source error, file not found");

        // The 61xx entries cover player, renderer, parser and secure-playback faults; 6197 repeats
        // the text of 6177.
        messages.put(6101 , "internal error");
        messages.put(6110 , "player host not ready");

        messages.put(6120 , "renderer error");
        messages.put(6121 , "error setting output surface");
        messages.put(6122 , "decoder initialization failed");

        messages.put(6130 , "parser error");

        messages.put(6151 , "error initiating secure playback");
        messages.put(6152 , "error initiating secure playback, illegal state error");
        messages.put(6155 , "illegal drm state");
        messages.put(6156 , "illegal media drm state");
        messages.put(6157 , "drm state reset error");

        messages.put(6160 , "error opening secure playback session");
        messages.put(6161 , "error opening secure playback session, resource busy");
        messages.put(6162 , "error opening secure playback session, illegal state");
        messages.put(6163 , "media decryption error");
        messages.put(6164 , "secure playback denied by server");

        messages.put(6165 , "error creating key request for secure playback");
        messages.put(6166 , "error creating key request for secure playback, illegal state");

        messages.put(6170 , "key response rejected for secure playback");
        messages.put(6171 , "key response rejected for secure playback, denied by server");
        messages.put(6172 , "key response rejected for secure playback, illegal state");

        messages.put(6175 , "error creating provision request");
        messages.put(6176 , "error creating provision request, illegal state");

        messages.put(6177 , "provision request failed");
        messages.put(6178 , "provision request failed, invalid request");
        messages.put(6179 , "provision request failed, server error");

        messages.put(6180 , "provision response rejected");
        messages.put(6181 , "provision response rejected, illegal state error");

        messages.put(6185 , "error restoring keys");
        messages.put(6186 , "error restoring keys, illegal state");
        messages.put(6187 , "keys expired");

        messages.put(6190 , "media crypto error, no key found");
        messages.put(6191 , "media crypto error, key expired");
        messages.put(6192 , "media crypto error, resource busy");
        messages.put(6193 , "media crypto error, insufficient protection");
        messages.put(6194 , "media crypto error, session not opened");
        messages.put(6195 , "media crypto error, unsupported operation");
        messages.put(6196 , "media crypto error, reason unknown");

        messages.put(6197 , "provision request failed");
        messages.put(6198 , "provision request failed, network error");

        // Codes below 2000 are looked up like any other; only the 2000 to 2999 range is
        // intercepted before the table.
        messages.put(1201 , "internal system error");
        messages.put(1202 , "adb debugging enabled");
        messages.put(1203, "media3 not found or version mismatch");

        messages.put(1220 , "no supported media delivery format available");
        messages.put(1221 , "sdk version incompatible, upgrade required");
        messages.put(1222 , "no supported media delivery format available");

        messages.put(1250 , "unknown drm error");
        messages.put(1251 , "secure playback not supported");
        messages.put(1252 , "security level insufficient");
        messages.put(1253 , "device not provisioned");

        messages.put(1260 , "provision request denied");
        messages.put(1265 , "error generating key request, device not provisioned");

        messages.put(1270 , "play integrity verification failed");
        messages.put(1271 , "play integrity verification failed, play services not available");

        // The 1301 to 1319 run skips 1305, 1311 and 1314, which therefore return "error" unless
        // the dictionary defines them.
        messages.put(1301 , "play integrity no error");
        messages.put(1302 , "play integrity api not available");
        messages.put(1303 , "play integrity play store not found");
        messages.put(1304 , "play integrity network error");
        messages.put(1306 , "play integrity app not installed");
        messages.put(1307 , "play integrity play services not found");
        messages.put(1308 , "play integrity app uid mismatch");
        messages.put(1309 , "play integrity too many requests");
        messages.put(1310 , "play integrity cannot bind to service");
        messages.put(1312 , "play integrity request hash too long");
        messages.put(1313 , "play integrity google server unavailable");
        messages.put(1315 , "play integrity play store version outdated");
        messages.put(1316 , "play integrity play services version outdated");
        messages.put(1317 , "play integrity internal error");
        messages.put(1318 , "play integrity client transient error");
        messages.put(1319 , "play integrity cloud project number is invalid");

        messages.put(2005 , "key request failed, illegal request");
    }

    public static String getMessage(int errorCode) {
        // Any code from 2000 to 2999 returns "permission denied" before the dictionary or the
        // table is consulted, so 2005 yields that text and not the table's entry for it.
        if (errorCode >= 2000 && errorCode < 3000) {
            return "permission denied";
        }
        // When peekInstance returns null the dictionary step is skipped and only the built-in
        // table answers.
        DictionaryProvider dictionaryProvider = DictionaryProvider.peekInstance();
        if (dictionaryProvider != null) {
            Map<Integer, ErrorInfo> map = dictionaryProvider.getErrors();
            // A code present in the dictionary map overrides the table, e.g. a dictionary entry
            // for 5110 replaces "network error" with its own description.
            if (map.containsKey(errorCode)) return map.get(errorCode).getDescription();
        }
        // SparseArray.get with a default returns "error" for any code absent from the table, e.g.
        // 9999.
        return messages.get(errorCode, "error");
    }
}
