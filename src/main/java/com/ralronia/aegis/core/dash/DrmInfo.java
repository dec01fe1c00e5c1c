/*
 * Reads Widevine properties from a fresh MediaDrm into a JSON object. Each property is read on its
 * own, so one the device rejects is logged and left out rather than ending the report. The device
 * unique id is added only after passing through VdoUtils.md5Digest and bytesToHex. The MediaDrm is
 * released in the finally block whether or not the report succeeds.
 */
package com.ralronia.aegis.core.dash;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Log;

import androidx.media3.common.C;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class DrmInfo {

    /**
     * Reads from the caller's MediaDrm and leaves releasing it to the caller.
     */
    public static String getSecurityLevel(MediaDrm mediaDrm) {
        return mediaDrm.getPropertyString("securityLevel");
    }

    public static JSONObject getDrmProperties() throws UnsupportedSchemeException {
        // Built before the try, so an unsupported scheme throws to the caller with nothing to
        // release.
        MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
        String[] propertyKeys = new String[] {
                "description", "vendor", "version", "algorithms",
                "systemId", "securityLevel", "appId", "maxHdcpLevel", "hdcpLevel",
                "maxNumberOfSessions", "numberOfOpenSessions", "oemCryptoApiVersion"
        };
        try {
            JSONObject info = new JSONObject();
            for (String key : propertyKeys) {
                try {
                    String value = mediaDrm.getPropertyString(key);
                    info.put(key, value);
                } catch (JSONException | IllegalArgumentException | IllegalStateException exception) {
                    VdoUtils.logError("WSU", Log.getStackTraceString(exception));
                }
            }

            try {
                byte[] deviceUniqueId = mediaDrm.getPropertyByteArray("deviceUniqueId");
                String deviceIdHex = VdoUtils.bytesToHex(VdoUtils.md5Digest(deviceUniqueId));
                info.put("deviceUniqueId", deviceIdHex);
            } catch (JSONException | IllegalArgumentException | IllegalStateException |
                     NoSuchAlgorithmException ex) {
                VdoUtils.logError("WSU", Log.getStackTraceString(ex));
            }

            return info;

        } finally {
            mediaDrm.release();
        }
    }

}
