/*
 * Turns a stored DownloadServiceSpec back into an OfflineItemInfo by reading its "dss." entries.
 * buildOptions drives the other methods: it picks the newest manifest URL from the position map,
 * decodes the fallback-server array and the track ids from the downloader options, and rebuilds
 * MediaInfo from the stored metadata JSON. Malformed JSON in any of these entries propagates as
 * JSONException.
 */
package com.ralronia.aegis.core.download2;

import android.net.Uri;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.media.MediaInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds offline item details from a stored download spec, for the item identified by mediaId.
 */
public class DownloadSpecReader {

    public final DownloadServiceSpec spec;
    public final String mediaId;

    public DownloadSpecReader(DownloadServiceSpec spec, String mediaId) {
        this.spec = spec;
        this.mediaId = mediaId;
    }

    /**
     * Returns the URL at the highest position, independent of key order; for
     * {"h_0":"a","h_2":"b","h_1":"c"} the result is "b". It returns null when the map is absent,
     * empty or has no keys.
     */
    public final String getLatestUrl() throws JSONException {
        String posMapping = spec.getValue("dss.pos");
        if (!VdoUtils.isNullOrEmpty(posMapping)) {
            JSONObject posJson = new JSONObject(posMapping);
            Iterator<String> keysIterator = posJson.keys();
            // Starting at -1 lets any position of 0 or more be chosen.
            int posLargest = -1;
            String posLargestKey = null;

            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                String[] split = key.split("_");
                int pos = Integer.parseInt(split[1]);
                if (pos > posLargest) {
                    posLargest = pos;
                    posLargestKey = key;
                }
            }

            if (posLargestKey != null) {
                return posJson.getString(posLargestKey);
            }
        }
        return null;
    }

    /**
     * Null input yields an empty list; anything else must be a JSON array, read element by element
     * as strings.
     */
    public ArrayList<String> parseUrlList(String serverUrls) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        if (serverUrls != null) {
            JSONArray json = new JSONArray(serverUrls);
            for (int i = 0; i < json.length(); i++) {
                list.add(json.getString(i));
            }
        }
        return list;
    }

    /**
     * Expects an object such as {"tids":[3,7]}, which yields {3, 7}; a missing or empty
     * "dss.dlopts" entry is reported as JSONException so callers handle it like other parse
     * errors.
     */
    public final int[] getTrackIds() throws JSONException {
        String options = spec.getValue("dss.dlopts");
        if (VdoUtils.isNullOrEmpty(options)) {
            throw new JSONException("empty options");
        }
        JSONObject optionsJson = new JSONObject(options);
        JSONArray trackIds = optionsJson.getJSONArray("tids");
        int[] result = new int[trackIds.length()];
        for (int i = 0; i < trackIds.length(); i++) {
            result[i] = trackIds.getInt(i);
        }
        return result;
    }

    public OfflineItemInfo buildOptions() throws JSONException {
        String type = spec.getValue("dss.type");
        String meta = spec.getValue("dss.meta");
        String manifestUrl = spec.getValue("dss.manf");
        String licenseUrl = spec.getValue("dss.lic");
        ArrayList<String> fallbackServers = parseUrlList(spec.getValue("dss.fbservers"));
        String tokenJson = spec.getValue("dss.lictokenparams");
        String loc = spec.getValue("dss.loc");

        Uri manifestUri = Uri.parse(manifestUrl);
        String manifestFileName = manifestUri.getLastPathSegment();
        // For a manifest path ending in "abc.mpd", this gives "abc.mpd.ori".
        String manifestOriginalFile = manifestFileName + ".ori";

        MediaMetadata2 metadata = new MediaMetadata2(meta);
        String title = metadata.getTitle();
        String description = metadata.getDescription();
        long duration = metadata.getDurationMs();
        String token = metadata.getExtra();

        // Type 3 is the same constant that OptionsFetcher passes for DASH.
        MediaInfo mediaInfo = new MediaInfo(3, mediaId, title, description, duration);
        int[] tids = getTrackIds();

        String latestUrl = getLatestUrl();
        String latestAbsolute = null;
        if (latestUrl != null) {
            Uri latestUri = Uri.parse(latestUrl);
            // Only the last path segment of the newest URL is kept; it stays null when the spec
            // has no positions.
            latestAbsolute = latestUri.getLastPathSegment();
        }
        return new OfflineItemInfo(
                mediaId, type, meta, manifestUrl, licenseUrl, fallbackServers, tokenJson,
                latestUrl, loc, latestAbsolute, manifestFileName, manifestOriginalFile, mediaInfo,
                tids, token
        );
    }
}
