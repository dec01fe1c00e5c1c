/*
 * Static helpers used around a Media3-based player: probing Widevine and secure-decoder support,
 * turning player, network and track constants into labels or the player's own numbering, and
 * building or decoding Base64 JSON tokens such as video id wrappers and license request bodies.
 * Track identities pack a renderer index and a track index into one int that extractHighBits and
 * lowerFiveBits split again. Other helpers choose captions, decide when a license should be
 * renewed, read offline-license data back from a MediaItem's extras and parse watermark settings.
 * The class holds no state besides the HEX_DIGITS lookup table; setCronetSupport alone writes
 * through the AegisPrefs singleton.
 */
package com.ralronia.aegis.core.dash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaLibraryInfo;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import com.ralronia.aegis.core.integrity.IntegrityResult;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.network.SecurityLevel;
import com.ralronia.aegis.core.params.PlayerInitConfig;
import com.ralronia.aegis.core.params.Token;
import com.ralronia.aegis.core.playback.LicenseRequestCallback;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VdoUtils {

    /**
     * Opens a Widevine MediaDrm and asks DrmInfo for its security level. The result is true for L1
     * or L3 in any letter case, and false for any other level or when creating or querying the
     * MediaDrm throws.
     */
    public static boolean isSecureDrmSupported() {
        try {
            MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            try {
                String securityLevel = DrmInfo.getSecurityLevel(mediaDrm);
                return "L1".equalsIgnoreCase(securityLevel) || "L3".equalsIgnoreCase(securityLevel);
            } finally {
                // Release runs in finally so the native DRM object is freed even when reading the
                // level throws.
                mediaDrm.release();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public abstract static class ViewIdGenerator {
        public static int generateViewId() {
            return View.generateViewId();
        }
    }

    public static JSONObject getDrmProperties() throws UnsupportedSchemeException {
        return DrmInfo.getDrmProperties();
    }

    /**
     * Walks every codec on the device and keeps decoders whose name contains "secure" in any case,
     * each as an object with decoderName and its supportedTypes. The array is empty when none
     * match, and a codec whose JSON fails to build is skipped.
     */
    public static JSONArray getSecureDecoders() {
        JSONArray jsonArray = new JSONArray();
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                if (codecInfo.getName().toLowerCase().contains("secure")) {
                    try {
                        JSONObject decoder = new JSONObject();
                        decoder.put("decoderName", codecInfo.getName());
                        JSONArray supportedTypes = new JSONArray();
                        for (String type : codecInfo.getSupportedTypes()) {
                            supportedTypes.put(type);
                        }
                        decoder.put("supportedTypes", supportedTypes);
                        jsonArray.put(decoder);
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * Maps the observer's current network type to a short label. Ethernet and other share "other",
     * both 5G variants give "5g", and any value not listed gives "unknown".
     */
    public static String networkTypeName(Context context) {
        int networkType = NetworkTypeObserver.getInstance(context).getNetworkType();
        switch (networkType) {
            case C.NETWORK_TYPE_OFFLINE:
                return "offline";
            case C.NETWORK_TYPE_WIFI:
                return "wifi";
            case C.NETWORK_TYPE_2G:
                return "2g";
            case C.NETWORK_TYPE_3G:
                return "3g";
            case C.NETWORK_TYPE_4G:
                return "4g";
            case C.NETWORK_TYPE_CELLULAR_UNKNOWN:
                return "cellular";
            case C.NETWORK_TYPE_ETHERNET:
            case C.NETWORK_TYPE_OTHER:
                return "other";
            case C.NETWORK_TYPE_5G_SA:
            case C.NETWORK_TYPE_5G_NSA:
                return "5g";
            default:
                return "unknown";
        }
    }

    public static String playerStateName(int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "STATE_IDLE";
            case Player.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case Player.STATE_READY:
                return "STATE_READY";
            case Player.STATE_ENDED:
                return "STATE_ENDED";
            default:
                return "STATE_UNKNOWN";
        }
    }

    /**
     * Renumbers Media3 track types into the codes Track uses: audio 1, video 2, text 3, and -1 for
     * everything else, e.g. TRACK_TYPE_VIDEO becomes 2.
     */
    public static int mapTrackType(int type) {
        switch (type) {
            case C.TRACK_TYPE_AUDIO:
                return 1;
            case C.TRACK_TYPE_VIDEO:
                return 2;
            case C.TRACK_TYPE_TEXT:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Reads the static DEBUG field of the class named packageName + ".BuildConfig" by reflection.
     * Any failure, such as no class of that name, gives false.
     */
    public static boolean isDebugBuild(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField("DEBUG").getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same lookup without a Context: the package name comes from ActivityThread.currentPackageName
     * via reflection. Throwable is caught, so linkage errors also give false.
     */
    public static boolean isDebugBuildGlobal() {
        try {
            String currentPackageName = (String) Class.forName("android.app.ActivityThread").getMethod("currentPackageName").invoke(null);
            Field field = Class.forName(currentPackageName + ".BuildConfig").getField("DEBUG");
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (Throwable e) {
            return false;
        }
    }

    public static void logInfo(String tag, String logMessage) {
    }

    public static void logError(String tag, String logMessage) {
    }

    public static void logDebug(String tag, String logMessage) {
    }

    public static String getPackageName2(Context context) {
        if (context == null) {
            return null;
        }
        // Goes through the application context; a null context gives null rather than an
        // exception.
        return context.getApplicationContext().getPackageName();
    }

    public static String userAgent(Context context, String appId) {
        String packageName;
        String version;
        if (context == null) {
            packageName = "?";
            version = "?";
        } else {
            packageName = context.getPackageName();
            try {
                // The version comes from PackageManager. A failed lookup is logged and replaced by
                // "?", and the appId prefix with its slash appears only when appId is non-empty.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                logError("VdoUtils", Log.getStackTraceString(e));
                version = "?";
            }
        }
        String deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        String customApp = "";
        if (!isNullOrEmpty(appId)) {
            customApp = appId + "/";
        }
        // Example: "app/com.example/2.0 (Linux; Android 14; Maker_Model)
        // RalroNia_android_aegis/1.28.11", with "?" standing in for an unknown package or
        // version.
        return customApp + packageName + "/" + version + " (Linux; Android " + Build.VERSION.RELEASE + "; " + deviceModel + ") RalroNia_android_aegis/1.28.11";
    }

    /**
     * Compares the format's height with the available heights. With heights {360, 720, 1080}, a
     * height of 360 gives "Lowest", 1080 gives "Highest" and 720 gives "Middle". A single
     * available height always reads "Auto", and a null format or set gives "".
     */
    public static String qualityLabel(boolean isAuto, Set<Integer> videoTracksHeight, Format format) {
        if (isAuto) {
            return "Auto";
        }
        if (format == null || videoTracksHeight == null) {
            return "";
        }
        int trackHeight = format.height;
        if (videoTracksHeight.size() == 1) {
            return "Auto";
        } else if (Collections.min(videoTracksHeight) == trackHeight) {
            return "Lowest";
        } else if (Collections.max(videoTracksHeight) == trackHeight) {
            return "Highest";
        } else {
            return "Middle";
        }
    }

    public static void setCronetSupport(Context context, boolean enabled) {
        AegisPrefs prefs = AegisPrefs.getInstance(context);
        // Persists the flag under the key cronetSupport in the shared preferences file.
        prefs.putBoolean("cronetSupport", enabled);
    }

    /**
     * Inverse of encodeVideoId: Base64 text to UTF-8 JSON to its videoId. Null or empty input
     * throws IllegalArgumentException, and JSON without videoId throws JSONException.
     */
    public static String decodeVideoId(String videoToken) throws UnsupportedEncodingException, JSONException {
        if (videoToken != null && !videoToken.isEmpty()) {
            byte[] data = Base64.decode(videoToken, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            JSONObject json = new JSONObject(text);
            return json.getString("videoId");
        }
        throw new IllegalArgumentException();
    }

    public static String encodeVideoId(String videoId) throws UnsupportedEncodingException, JSONException {
        if (videoId == null || videoId.isEmpty()) {
            throw new IllegalArgumentException();
        }
        JSONObject json = new JSONObject();
        json.put("videoId", videoId);

        String s = json.toString();
        // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
        // UTF-8 decoding in decodeVideoId.
        byte[] data = s.getBytes();
        // Base64.DEFAULT wraps long lines and ends the output with a newline; the DEFAULT decoding
        // in decodeVideoId accepts that whitespace.
        return new String(Base64.encode(data, Base64.DEFAULT), "UTF-8");
    }

    /**
     * Returns 32 lowercase hex characters of the MD5 digest. If MD5 is unavailable, the input
     * comes back unchanged.
     */
    public static String md5Hex(String input) {
        String result = input;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            // Each byte widens to a sign-extended int, so the 0xFF mask is needed: byte -1 becomes
            // 255, which gives "ff". A lone digit is zero-padded, so 0x0A becomes "0a".
            for (int b : digest) {
                String digestString = Integer.toHexString(b & 0xFF);
                if (digestString.length() == 1) {
                    sb.append('0');
                }
                sb.append(digestString);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    public static byte[] md5Digest(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input);
        return md.digest();
    }

    /**
     * Two lowercase hex characters per byte, high nibble first; for example 0xA5 gives index 10
     * then 5, i.e. "a5". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int val = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[val >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[val & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Indexed by a nibble value 0 to 15. Static initialisation finishes before any method runs, so
     * declaring it after bytesToHex is harmless.
     */
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Base64 (no line wrap), then hex, then an int parsed in base 16, then its binary digits
     * without leading zeros. For example, the single byte 0x05 gives "05", then 5, then "101". Hex
     * above 7fffffff, such as more than four bytes, makes parseInt throw NumberFormatException.
     */
    public static String decodeBinary(String vdoToken) {
        byte[] bytes = Base64.decode(vdoToken.getBytes(), Base64.NO_WRAP);
        String key = bytesToHex(bytes);
        int ntsb = Integer.parseInt(key, 16);
        String bs = Integer.toBinaryString(ntsb);
        return bs;
    }

    // "11" at position 6 of the token's bit string selects L3
    public static String getSecurityLevel(String vdoToken) {
        String bin = decodeBinary(vdoToken);
        // startsWith with offset 6 compares characters 6 and 7. Because toBinaryString drops
        // leading zeros, positions count from the highest set bit, e.g. "11000011" matches. A
        // string shorter than eight characters never matches and gives "L1".
        if (bin.startsWith("11", 6)) {
            return "L3";
        } else {
            return "L1";
        }
    }

    /**
     * Reads dash.enforceAL3 from the JSON text. Malformed JSON, a missing dash object or a missing
     * or non-boolean flag all give false.
     */
    public static boolean isAl3Enforced(String secInfo) {
        boolean enforced = false;
        try {
            JSONObject jsonObject = new JSONObject(secInfo);
            JSONObject dashConfig = jsonObject.getJSONObject("dash");
            enforced = dashConfig.getBoolean("enforceAL3");
        } catch (JSONException je) {
        }
        return enforced;
    }

    /**
     * Keeps the protocol, path, query and fragment of url and takes only the host from hostUrl;
     * ports and user info from either are dropped. Example: an https url with host A, port 8443,
     * path /v, query q=1 and fragment f, plus a hostUrl with host B, gives https, B, /v?q=1#f.
     */
    public static String replaceHost(String url, String hostUrl) throws MalformedURLException {
        String separator = "://";
        URL originalUrl = new URL(url);
        URL hostUrlLink = new URL(hostUrl);
        String host = hostUrlLink.getHost();
        String path = originalUrl.getPath();
        String protocol = originalUrl.getProtocol();
        String query = originalUrl.getQuery();
        String ref = originalUrl.getRef();

        StringBuilder fullUrlBuilder = new StringBuilder();
        fullUrlBuilder.append(protocol).append(separator);
        if (host != null) {
            fullUrlBuilder.append(host);
        }
        if (path != null) {
            fullUrlBuilder.append(path);
        }
        if (query != null) {
            fullUrlBuilder.append('?').append(query);
        }
        if (ref != null) {
            fullUrlBuilder.append('#').append(ref);
        }
        // Re-parsing the assembled text throws MalformedURLException if the combination is not a
        // valid URL.
        return new URL(fullUrlBuilder.toString()).toString();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isJwt(String playbackToken) {
        if (playbackToken == null) {
            return false;
        }
        String separator = "\\.";
        // The dot is escaped because split takes a regex. split also drops trailing empty pieces,
        // so both "a.b" and "a.b." give two parts.
        String[] components = playbackToken.split(separator);
        return components.length == 2;
    }

    public static String getErrorMessage(String otpErrorResponse) {
        String errorMessage = "Invalid video parameters";
        try {
            // The default text survives only when parsing throws JSONException; a valid object
            // without message gives "" from optString.
            JSONObject json = new JSONObject(otpErrorResponse);
            errorMessage = json.optString("message");
        } catch (JSONException e) {
            logError("VdoUtils", Log.getStackTraceString(e));
        }
        return errorMessage;
    }

    /**
     * Builds the license request JSON and returns it as Base64 (NO_WRAP) of its UTF-8 bytes. The
     * otp selects JWT fields or otp plus playbackInfo. tech "wv" and the Base64 license challenge
     * are always present, while packageName, href, integrity fields and meta are added only when
     * their inputs are present.
     */
    public static String buildLicenseRequest(String packageName, String otp, String playbackInfo,
                                             String videoId, String href, IntegrityResult integrityResult,
                                             byte[] licenseRequest, Token token)
            throws UnsupportedEncodingException, JSONException {
        JSONObject data = new JSONObject();
        if (isJwt(otp)) {
            data.put("jwt", otp);
            data.put("videoId", videoId);
        } else {
            // isJwt(null) is false, so a null otp reaches this branch and is rejected here.
            if (otp == null) {
                String message = "Secure media file. OTP required for secure playback.";
                throw new IllegalArgumentException(message);
            }
            data.put("otp", otp);
            data.put("playbackInfo", playbackInfo);
        }

        if (packageName != null) {
            data.put("packageName", packageName);
        }
        data.put("tech", "wv");
        if (href != null && !href.isEmpty()) {
            data.put("href", href);
        }
        String requestString = Base64.encodeToString(licenseRequest, Base64.NO_WRAP);
        data.put("licenseRequest", requestString);

        // A valid integrity result sends its token. A result that is not valid but is a success
        // marks skippedIntegrity, adding the reason only when an error message exists. A null
        // result or any other outcome adds nothing.
        if (integrityResult != null) {
            if (integrityResult.isValid()) {
                data.put("integrityToken", integrityResult.getToken());
            } else if (integrityResult.isSuccess()) {
                data.put("skippedIntegrity", true);
                String errorMessage = integrityResult.errorMessage;
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    data.put("attFailReason", integrityResult.errorCode);
                    // errorMessage must be JSON object text; otherwise the JSONException
                    // propagates out of this method.
                    data.put("attError", new JSONObject(integrityResult.errorMessage));
                }
            }
        }

        if (token != null && token.getValue() != null) {
            data.put("meta", token.getValue());
        }

        String encodedData = Base64.encodeToString(data.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        return encodedData;
    }

    /**
     * Looks the attribute up in the explicit theme first, then falls back to the context's current
     * theme when theme is 0 or the colour read is 0. A genuine 0 colour (transparent black) is
     * treated the same as not found. In the fallback, a non-zero resourceId means the attribute
     * points at a colour resource; otherwise the inline data is the colour.
     */
    public static int resolveColor(Context context, int theme, int attr) {
        int color = 0;
        if (theme != 0) {
            TypedArray typedArray = context.obtainStyledAttributes(theme, new int[]{attr});
            color = typedArray.getColor(0, 0);
            typedArray.recycle();
        }
        if (color == 0) {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(attr, value, true);
            if (value.resourceId != 0) {
                color = context.getResources().getColor(value.resourceId);
            } else {
                color = value.data;
            }
        }
        return color;
    }

    public static String replaceAuthToken(String serverUrl, String authToken) {
        // The URL must end with the placeholder. replace then substitutes every occurrence, e.g.
        // "x/:authToken" with "T" gives "x/T".
        if (serverUrl == null || authToken == null || !serverUrl.endsWith(":authToken")) {
            throw new IllegalArgumentException();
        }
        String token = ":authToken";
        return serverUrl.replace(token, authToken);
    }

    // Group index in the upper 8 bits, track index in the lower 5 bits
    public static int packIndices(int groupIndex, int trackIndex) {
        if (groupIndex > 255 || trackIndex > 31) {
            throw new IllegalArgumentException("indices too large: [" + groupIndex + ", " + trackIndex + "]");
        }
        // Example: group 3, track 2 gives 3 << 5 | 2 = 98; extractHighBits(98) is 3 and
        // lowerFiveBits(98) is 2.
        return (groupIndex << 5) | trackIndex;
    }

    public static int extractHighBits(int packed) {
        return (packed >> 5) & 0xFF;
    }

    public static int lowerFiveBits(int packed) {
        return packed & 0x1F;
    }

    /**
     * The renderer index goes in the packed group part and the track type is renumbered through
     * mapTrackType. A renderer above 255 or a track above 31 throws IllegalArgumentException from
     * packIndices.
     */
    public static Track createTrack(int rendererIndex, String groupId, int trackIndex, int trackType, Format exoFormat) {
        int internalGroupIndex = packIndices(rendererIndex, trackIndex);
        int type = mapTrackType(trackType);
        return new Track(
                internalGroupIndex,
                type,
                exoFormat.height,
                exoFormat.width,
                exoFormat.bitrate,
                exoFormat.label,
                exoFormat.language,
                exoFormat.codecs,
                exoFormat.sampleMimeType,
                groupId,
                trackIndex
        );
    }

    public static void checkMedia3Version() {
        String actualVersion;
        String expectedVersion = "1.4.1";
        try {
            // Read by reflection so the value comes from the Media3 library present at run time; a
            // direct reference to a static final String would be fixed at compile time.
            actualVersion = (String) MediaLibraryInfo.class.getField("VERSION").get(null);
        } catch (NoSuchFieldException e) {
            Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
            actualVersion = "none";
        } catch (IllegalAccessException e) {
            Log.e("VdoPlayer", e.getClass().getSimpleName() + ": " + e.getMessage());
            actualVersion = "none";
        }

        // Only major and minor must match, so a runtime of 1.4.0 passes while 1.5.0 throws a
        // RuntimeException.
        boolean isCompatible = VdoUtils.isMajorMinorMatch(expectedVersion, actualVersion);
        if (!isCompatible) {
            String errorMessage = "Unexpected Media3 version. Expected " + expectedVersion + ", but found " + actualVersion;
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Compares the numbers before the first and second dots and ignores the rest, e.g. "1.4.1" and
     * "1.4.7" match. Either argument being null gives false. A version with fewer than two dots
     * makes substring throw StringIndexOutOfBoundsException, and non-numeric parts throw
     * NumberFormatException.
     */
    public static boolean isMajorMinorMatch(String version, String targetVersion) {
        if (version == null) {
            return false;
        } else if (targetVersion == null) {
            return false;
        }

        int minorV1;
        int majorV1;
        int minorV2;
        int majorV2;
        {
            int firstDotIndex = targetVersion.indexOf(".");
            String majorStr = targetVersion.substring(0, firstDotIndex);
            int majorVersion = Integer.parseInt(majorStr);

            String remainingVersion = targetVersion.substring(firstDotIndex + 1);
            int lastDotIndex = remainingVersion.indexOf(".");
            String minorStr = remainingVersion.substring(0, lastDotIndex);
            int minorVersion = Integer.parseInt(minorStr);

            minorV1 = minorVersion;
            majorV1 = majorVersion;
        }

        {
            int firstDotIndex = version.indexOf(".");
            String majorStr = version.substring(0, firstDotIndex);
            int majorVersion = Integer.parseInt(majorStr);

            String remainingVersion = version.substring(firstDotIndex + 1);
            int lastDotIndex = remainingVersion.indexOf(".");
            String minorStr = remainingVersion.substring(0, lastDotIndex);
            int minorVersion = Integer.parseInt(minorStr);

            minorV2 = minorVersion;
            majorV2 = majorVersion;
        }

        return minorV1 == minorV2 && majorV1 == majorV2;
    }

    /**
     * Prefers the first caption flagged default. Failing that, and only with a context, it takes
     * the first caption whose lang equals the language code of the system caption locale, e.g.
     * "en". That match is exact, so "en" does not match "en-US". It returns null when neither step
     * matches or the system caption locale is null.
     */
    public static Caption findDefaultCaption(Context context, List<Caption> captions) {
        Caption captionEntry = null;
        for (Caption entry : captions) {
            if (entry.isDefault()) {
                captionEntry = entry;
                break;
            }
        }
        if (context != null && captionEntry == null) {
            CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            Locale preferredCaptionLocale = captioningManager.getLocale();

            if (preferredCaptionLocale != null) {
                String languageCode = preferredCaptionLocale.getLanguage();
                for (Caption entry : captions) {
                    String entryLang = entry.getLang();
                    if (entryLang.equals(languageCode)) {
                        captionEntry = entry;
                        break;
                    }
                }
            }
        }
        return captionEntry;
    }

    /**
     * Returns marker strings instead of throwing, e.g. ("abcdef", 3) gives "abc", a length past
     * the end gives the whole string, and 0 gives "INVALIDINDEX".
     */
    public static String truncate(String value, int length) {
        if (value == null) {
            return "NULLSTRING";
        } else if (length <= 0) {
            return "INVALIDINDEX";
        } else {
            return value.substring(0, Math.min(value.length(), length));
        }
    }

    // "*" keeps every entry of fullList, "-name" removes one, other names are kept if present
    public static String[] filterStrings(String[] fullList, String[] filterSet) {
        // An empty filter returns fullList itself, not a copy.
        if (filterSet.length == 0) {
            return fullList;
        }

        List<String> fullSet = Arrays.asList(fullList);
        List<String> operands = Arrays.asList(filterSet);
        boolean isWildCard = operands.contains("*");
        List<String> excluded = new ArrayList<>();

        List<String> eligible = new ArrayList<>();
        if (isWildCard) {
            eligible.addAll(fullSet);
        }

        // Example: fullList {a, b, c} with filter {"*", "-b"} gives {a, c} in fullList order.
        // Filter {"c", "a", "z"} gives {c, a} in filter order, dropping z. removeAll drops every
        // copy of an excluded name.
        for (String op: operands) {
            if (op.startsWith("-")) {
                excluded.add(op.substring(1));
            } else if (!isWildCard && fullSet.contains(op)) {
                eligible.add(op);
            }
        }
        eligible.removeAll(excluded);
        return eligible.toArray(new String[0]);
    }

    /**
     * Parses JSON array text into strings. getString coerces non-string items to their text, e.g.
     * 5 becomes "5", and malformed text throws JSONException.
     */
    public static ArrayList<String> parseStringList(String listString) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(listString);
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            final String item = jsonArray.getString(i);
            list.add(item);
        }
        return list;
    }

    /**
     * Returns the language of the first selected track in the first text group that has one, in
     * group order. The result is "" when tracks is null or no text track is selected, and it can
     * be null when the selected format carries no language.
     */
    public static String getSelectedTextLanguage(Tracks tracks) {
        if (tracks == null) {
            return "";
        }

        Format selectedText = null;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int index = 0; index < group.length; index++) {
                    if (group.isTrackSelected(index)) {
                        selectedText = group.getTrackFormat(index);
                        break;
                    }
                }
            }
            if (selectedText != null) {
                break;
            }
        }

        String textLanguage = "";
        if (selectedText != null) {
            textLanguage = selectedText.language;
        }
        return textLanguage;
    }

    public static boolean hasCaptionLanguage(String selectedCaptionLanguage, List<Caption> availableCaptions) {
        for (Caption caption: availableCaptions) {
            // Exact, case-sensitive comparison of the caption language.
            if (caption.getLang().equals(selectedCaptionLanguage)) {
                return true;
            }
        }
        return false;
    }

    // Only for videos of at least five minutes, and only when the position is at least
    // a window (5% of the duration, at most two minutes) away from both start and end
    public static boolean shouldRenewLicense(long currentTimeInMs, long videoDurationInMs) {
        // Example: a 600000 ms video gives a window of min(30000, 120000) = 30000. At 20000 ms the
        // result is false, at 300000 ms true, and at 580000 ms false because only 20000 ms remain.
        // A 3600000 ms video gives 180000, which is capped to 120000.
        long threshold = 300000;
        if (videoDurationInMs < threshold) {
            return false;
        }
        double fraction = 0.05;
        long windowBeforeExpiry = Math.min((long) (videoDurationInMs * fraction), 120000);
        if (currentTimeInMs < windowBeforeExpiry) {
            return false;
        }
        return videoDurationInMs - currentTimeInMs >= windowBeforeExpiry;
    }

    /**
     * Reads the isOffline flag (false when absent), mediaId and metaData from the metadata extras.
     * A config is built only when both strings are present; otherwise, or with no extras, the
     * result is null.
     */
    public static PlayerInitConfig toOfflineLicense(MediaItem mediaItem) {
        if (mediaItem == null) {
            return null;
        }
        boolean isEnabled = false;
        String mediaId = null;
        String metaData = null;
        PlayerInitConfig offlineLicense = null;

        BaseBundle extras = mediaItem.mediaMetadata.extras;
        if (extras != null) {
            isEnabled = extras.getBoolean("isOffline");
            mediaId = extras.getString("mediaId");
            metaData = extras.getString("metaData");
            VdoInitParams params = DrmHelper.toInitParams(mediaItem);
            if (metaData != null && mediaId != null) {
                offlineLicense = new PlayerInitConfig(isEnabled, metaData, mediaId, params);
            }
        }
        return offlineLicense;
    }

    public static boolean isPlayingSameOfflineMedia(Player player, VdoInitParams params) {
        MediaItem mediaItem = player.getCurrentMediaItem();
        if (mediaItem == null) {
            return false;
        }

        // A null extraToken counts as offline playback, and this must match the flag stored in the
        // item's extras.
        boolean isOffline = params.extraToken == null;
        PlayerInitConfig offlineLicense = toOfflineLicense(mediaItem);
        if (offlineLicense == null) {
            return false;
        }

        // True only when the player is READY, the offline flags agree and the stored init params
        // equal the given ones.
        return player.getPlaybackState() == Player.STATE_READY
                && offlineLicense.isEnabled() == isOffline
                && offlineLicense.getInitParams().equals(params);
    }

    /**
     * Rejects otp combined with extraToken and otp combined with videoId; otherwise eligibility
     * needs a non-empty licenseKey. For example, otp "o" with no extraToken or videoId and
     * licenseKey "k" gives true.
     */
    public static boolean isOfflineEligible(VdoInitParams initParams) {
        boolean queryBased = initParams.otp != null && initParams.extraToken != null;
        if (queryBased) {
            return false;
        }
        boolean tokenBased = initParams.otp != null && initParams.videoId != null;
        if (tokenBased) {
            return false;
        }
        return !VdoUtils.isNullOrEmpty(initParams.licenseKey);
    }

    /**
     * Null-safe equality; two nulls are equal.
     */
    public static boolean objectsEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    // Falls back to a dummy DRM when Widevine is unavailable
    public static ExoMediaDrm createL3MediaDrm(UUID uuid) {
        try {
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            // The Widevine MediaDrm is forced to the L3 security level through its securityLevel
            // property before it is returned.
            mediaDrm.setPropertyString("securityLevel", "L3");
            return mediaDrm;
        } catch (UnsupportedDrmException ue) {
            return new DummyExoMediaDrm();
        }
    }

    /**
     * Builds a one-off OfflineLicenseHelper for Widevine. L1 uses the framework's default MediaDrm
     * provider and any other level uses the L3 provider above. HttpMediaDrmCallback is given no
     * default license URL, so each key request must carry its own. The returned pair holds the
     * remaining license and playback durations in seconds.
     */
    public static Pair requestOfflineLicense(HttpDataSource.Factory dataSourceFactory, byte[] initData, SecurityLevel securityLevel) throws DrmSession.DrmSessionException {
        OfflineLicenseHelper helper = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, securityLevel == SecurityLevel.L1 ? FrameworkMediaDrm.DEFAULT_PROVIDER : uuid -> createL3MediaDrm(uuid))
                .setLoadErrorHandlingPolicy(new LicenseRequestCallback.LicenseLoadErrorPolicy())
                .setKeyRequestParameters(null)
                .build(new HttpMediaDrmCallback(null, false, dataSourceFactory)),
                new DrmSessionEventListener.EventDispatcher());
        try {
            return helper.getLicenseDurationRemainingSec(initData);
        } finally {
            // The helper is released in finally so its DRM session manager is freed even when the
            // license query throws.
            helper.release();
        }
    }

    /**
     * Null input and "" both give an empty array, while malformed JSON throws JSONException. Only
     * entries of type "rtext" become configs; an entry that is not an object or lacks type or text
     * is logged and skipped. Missing fields default to white, alpha 1.0, size 0, interval 20000,
     * skip 0 and empty x and y.
     */
    public static WatermarkConfig[] parseWatermarks(String watermarksJson) throws JSONException {
        if (watermarksJson != null) {
            JSONArray wmArray = watermarksJson.isEmpty() ? new JSONArray() : new JSONArray(watermarksJson);
            List<WatermarkConfig> list = new ArrayList<>(wmArray.length());
            int i = 0;
            while (i < wmArray.length()) {
                try {
                    JSONObject wmObj = wmArray.getJSONObject(i);
                    String type = wmObj.getString("type");
                    if ("rtext".equals(type)) {
                        String text = wmObj.getString("text");
                        String color = "#FFFFFF";
                        if (wmObj.has("color")) {
                            color = wmObj.getString("color");
                        }
                        // "0x" is rewritten so values like "0xFF0000" become "#FF0000", which
                        // Color.parseColor accepts; an unparsable colour is logged and stays
                        // white.
                        color = color.replace("0x", "#");
                        int iColor = Color.WHITE;
                        try {
                            iColor = Color.parseColor(color);
                        } catch (IllegalArgumentException ie) {
                            logError("VdoUtils", Log.getStackTraceString(ie));
                        }
                        double alpha = 1.0;
                        if (wmObj.has("alpha")) {
                            alpha = wmObj.getDouble("alpha");
                        }
                        int fontSizeInSp = 0;
                        if (wmObj.has("size")) {
                            fontSizeInSp = wmObj.getInt("size");
                        }
                        int visibilityDuration = 20000;
                        if (wmObj.has("interval")) {
                            visibilityDuration = wmObj.getInt("interval");
                        }
                        int initialDelay = 0;
                        if (wmObj.has("skip")) {
                            initialDelay = wmObj.getInt("skip");
                        }
                        String x = "";
                        if (wmObj.has("x")) {
                            x = wmObj.getString("x");
                        }
                        String y = "";
                        if (wmObj.has("y")) {
                            y = wmObj.getString("y");
                        }
                        VdoUtils.logDebug("VdoUtils", String.format(Locale.US, "wm: %s, %d, %f, %d, %d, %d", text, iColor, alpha, fontSizeInSp, visibilityDuration, initialDelay));
                        WatermarkConfig wmOption = new WatermarkConfig(text, iColor, alpha, fontSizeInSp, visibilityDuration, initialDelay, x, y);
                        list.add(wmOption);
                    }
                } catch (JSONException je) {
                    VdoUtils.logError("VdoUtils", Log.getStackTraceString(je));
                }
                i++;
            }
            return list.size() > 0 ? list.toArray(new WatermarkConfig[0]) : new WatermarkConfig[0];
        }
        return new WatermarkConfig[0];
    }
}
