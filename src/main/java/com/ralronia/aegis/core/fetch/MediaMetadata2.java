package com.ralronia.aegis.core.fetch;

import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The meta of a video as the meta API sends it: title, duration (seconds), the techs it can be
 * played with ("dash", "hlse", "h6") with one object each (url, inline manifest, licence URL,
 * DRM config), captions, posters, chapters, player config and the dictionary language.
 */
public class MediaMetadata2 {

    public final JSONObject json;

    /**
     * Throws JSONException when meta is not the text of a JSON object.
     */
    public MediaMetadata2(String meta) throws JSONException {
        json = new JSONObject(meta);
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getDescription() {
        return json.optString("description", null);
    }

    public long getDurationMs() {
        // Seconds become milliseconds, so 90 gives 90,000. A missing duration gives 0.
        return json.optLong("duration") * 1000;
    }

    public String[] getTechs() throws JSONException {
        JSONArray techs = json.optJSONArray("techs");
        // An absent "techs" array gives an empty result, not null.
        String[] result = new String[techs == null ? 0 : techs.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = techs.getString(i);
        }
        return result;
    }

    private JSONObject tech(String tech) throws JSONException {
        // Throws JSONException when the meta has no object for that tech, so every per-tech getter
        // throws for an absent tech.
        return json.getJSONObject(tech);
    }

    public String getManifestUrl(String tech) throws JSONException {
        // "url" is required; a missing one throws JSONException.
        return tech(tech).getString("url");
    }

    /** The manifest text itself, or null when the meta carries none for that tech. */
    public String getManifest(String tech) throws JSONException {
        return tech(tech).optString("manifest", null);
    }

    /** Licence URL of the DASH tech; its last path part is the ":authToken" placeholder. */
    public String getPlaybackUrl() throws JSONException {
        // "licenseUrl" is required; a missing one throws JSONException.
        return tech("dash").getString("licenseUrl");
    }

    /** The DRM config of the DASH tech as JSON text, or null for a clear video. */
    public String getDashConfig() throws JSONException {
        JSONObject drm = tech("dash").optJSONObject("drm");
        // The object is serialised again, so key order and spacing may differ from the meta text.
        return drm == null ? null : drm.toString();
    }

    public boolean isTokenRequired(String tech) throws JSONException {
        return tech(tech).optBoolean("tokenRequired", false);
    }

    public void collectCodecs(List<String> codecs) throws JSONException {
        // Appends to the caller's list without removing duplicates. An absent "codecs" array adds
        // nothing.
        codecs.addAll(strings(tech("dash").optJSONArray("codecs")));
    }

    public ArrayList<String> getAltHosts() throws JSONException {
        // A new list on each call, empty when "altHosts" is absent.
        return strings(json.optJSONArray("altHosts"));
    }

    /** The Play Integrity cloud project number, or null. */
    public String getExtra() {
        // An empty id is treated like an absent one.
        String id = json.optString("integrityCloudId", "");
        return id.isEmpty() ? null : id;
    }

    /** Fallback licence servers as JSON array text. */
    public String getFallbackLicenseServers() {
        JSONArray servers = json.optJSONArray("fallbackLicenseServers");
        // Never null: an absent array gives "[]".
        return (servers == null ? new JSONArray() : servers).toString();
    }

    public ArrayList<Integer> getL3RetryCodes() throws JSONException {
        ArrayList<Integer> codes = new ArrayList<>();
        JSONArray array = json.optJSONArray("l3RetryCodes");
        for (int i = 0; array != null && i < array.length(); i++) {
            // An entry that cannot be read as an int throws JSONException.
            codes.add(array.getInt(i));
        }
        return codes;
    }

    /** Download bitrate cap in kbps; 0 when none. */
    public int getDownloadBitrate() {
        return json.optInt("downloadBitrate", 0);
    }

    public LanguageInfo getLanguage() {
        JSONObject language = json.optJSONObject("language");
        if (language == null) {
            // No "language" object gives English. A present object with missing fields gives ""
            // for text fields and 0 for priority.
            return new LanguageInfo("en", "English", "en", 0, "English");
        }
        return new LanguageInfo(language.optString("code"), language.optString("label"),
                language.optString("locale"), language.optInt("priority"), language.optString("displayName"));
    }

    /** Adds the captions to the list and returns it. */
    public ArrayList<Caption> loadCaptions(ArrayList<Caption> captions) throws JSONException {
        JSONArray array = json.optJSONArray("captions");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Throws JSONException when a caption entry is not an object.
            captions.add(Caption.Companion.fromJson(array.getJSONObject(i)));
        }
        return captions;
    }

    public ArrayList<Posters> getPosterList() throws JSONException {
        ArrayList<Posters> posters = new ArrayList<>();
        JSONArray array = json.optJSONArray("posters");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject poster = array.getJSONObject(i);
            // "url" is required per poster; a missing height becomes 0.
            posters.add(new Posters(poster.getString("url"), poster.optInt("height")));
        }
        return posters;
    }

    public String[] getPosterUrls() throws JSONException {
        // Reparses the posters on each call; order follows the meta.
        ArrayList<Posters> posters = getPosterList();
        String[] urls = new String[posters.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = posters.get(i).getUrl();
        }
        return urls;
    }

    /** Heights of the posters, one per poster. */
    public List<Integer> getQualities() throws JSONException {
        List<Integer> heights = new ArrayList<>();
        for (Posters poster : getPosterList()) {
            heights.add(poster.getHeight());
        }
        return heights;
    }

    /** URL of the poster of that height, or null. */
    public String getPosters(int height) throws JSONException {
        for (Posters poster : getPosterList()) {
            // The null check runs before the unboxing comparison. With repeated heights, the first
            // poster in meta order wins.
            if (poster.getHeight() != null && poster.getHeight() == height) {
                return poster.getUrl();
            }
        }
        return null;
    }

    public PlayerOption buildPlayerOption(String mediaId, Map<String, String> headers) throws JSONException {
        // Both short overloads pass null; a null scrubPath later becomes "".
        return buildPlayerOption(mediaId, headers, null);
    }

    public PlayerOption buildPlayerOption(String mediaId, Map<String, String> headers, String scrubPath) throws JSONException {
        return buildPlayerOption(mediaId, headers, scrubPath, null);
    }

    /** A given poster takes the place of the meta's posters. */
    public PlayerOption buildPlayerOption(String mediaId, Map<String, String> headers, String scrubPath,
            Posters poster) throws JSONException {
        ArrayList<Chapter> chapters = new ArrayList<>();
        JSONArray array = json.optJSONArray("chapters");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject chapter = array.getJSONObject(i);
            // startTime stays text as sent, "" when missing.
            chapters.add(new Chapter(chapter.optString("title"), chapter.optString("startTime")));
        }
        // getPosterList builds a new list, so clearing it affects no other caller.
        ArrayList<Posters> posters = getPosterList();
        if (poster != null) {
            posters.clear();
            posters.add(poster);
        }
        // The duration here is passed in seconds as sent, unlike getDurationMs. A missing
        // aspectRatio gives 0.
        return new PlayerOption(mediaId, getTitle(), json.optLong("duration"), json.optDouble("aspectRatio", 0),
                json.optBoolean("audioOnly", false), chapters, loadCaptions(new ArrayList<>()), posters,
                PlayerConfig.fromJson(json.optJSONObject("playerConfig")), scrubPath == null ? "" : scrubPath);
    }

    /**
     * A null array gives an empty list.
     */
    private static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
