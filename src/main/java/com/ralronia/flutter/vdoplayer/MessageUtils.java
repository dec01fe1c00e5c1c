/*
 * Every method is static and keeps no state, so calls can come in any order. encodeOptions and
 * encodeStatus nest fromLoadedMedia and fromTracks, so Dart receives one tree of maps and lists
 * for each object. buildRequest works the other way, turning Dart's chosen track indices back into
 * selections of the same DownloadOptions. fromPlaybackState gives Dart a string for each player
 * state instead of the raw number.
 */
package com.ralronia.flutter.vdoplayer;

import androidx.media3.common.Player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns SDK objects into the maps and lists that the standard codec carries to Dart, and Dart's
 * download request into a DownloadRequest. Map keys are the names of the SDK's fields.
 */
public final class MessageUtils {

    private MessageUtils() {
    }

    /**
     * The tracks list keeps the order of options.tracks, and buildRequest later receives positions
     * in that order back as indices.
     */
    public static Map<String, Object> encodeOptions(DownloadOptions options) {
        Map<String, Object> map = new HashMap<>();
        map.put("mediaId", options.mediaId);
        map.put("mediaInfo", fromLoadedMedia(options.mediaInfo));
        map.put("tracks", fromTracks(options.tracks));
        return map;
    }

    /**
     * Field values are copied as they are, and a status without media gives a null mediaInfo entry
     * through fromLoadedMedia.
     */
    public static Map<String, Object> encodeStatus(DownloadStatus status) {
        Map<String, Object> map = new HashMap<>();
        map.put("mediaInfo", fromLoadedMedia(status.mediaInfo));
        map.put("storageFolder", status.storageFolder);
        map.put("displayTitle", status.displayTitle);
        map.put("displayDescription", status.displayDescription);
        map.put("state", status.state);
        map.put("errorCode", status.errorCode);
        map.put("posterPath", status.posterPath);
        map.put("startTimeMs", status.startTimeMs);
        map.put("updateTimeMs", status.updateTimeMs);
        map.put("totalBytes", status.totalBytes);
        map.put("downloadedBytes", status.downloadedBytes);
        map.put("percent", status.percent);
        return map;
    }

    /**
     * Reads the three values through the getters, unchanged.
     */
    public static Map<String, Object> fromErrorDescription(ErrorDescription error) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", error.getCode());
        map.put("errorMsg", error.getErrorMsg());
        map.put("subCode", error.getSubCode());
        return map;
    }

    /** A null MediaInfo (nothing loaded yet) gives null. */
    public static Map<String, Object> fromLoadedMedia(MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", mediaInfo.id);
        map.put("mediaId", mediaInfo.mediaId);
        map.put("title", mediaInfo.title);
        map.put("description", mediaInfo.description);
        map.put("duration", mediaInfo.duration);
        return map;
    }

    public static List<Map<String, Object>> fromTracks(Track[] tracks) {
        List<Map<String, Object>> list = new ArrayList<>();
        // The array must not be null, because the for-each loop throws NullPointerException on it;
        // an empty array gives an empty list.
        for (Track track : tracks) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", track.id);
            map.put("type", track.type);
            map.put("bitrate", track.bitrate);
            map.put("width", track.width);
            map.put("height", track.height);
            map.put("label", track.label);
            map.put("language", track.language);
            list.add(map);
        }
        return list;
    }

    /** The player's states 1 to 4 as the names of Dart's PlaybackState enum. */
    public static String fromPlaybackState(int playbackState) {
        // Compares against Media3's Player constants: BUFFERING is 2, READY is 3 and ENDED is 4.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                return "PlaybackState.buffering";
            case Player.STATE_READY:
                return "PlaybackState.ready";
            case Player.STATE_ENDED:
                return "PlaybackState.ended";
            // Player.STATE_IDLE (1) lands here, as does any number outside 1 to 4, so 0 also gives
            // "PlaybackState.idle".
            default:
                return "PlaybackState.idle";
        }
    }

    /**
     * Builds the request from the options and Dart's {downloadSelections: {selectedTracks: [index
     * into options.tracks]}, title, storageFolder}. A missing folder is the default "".
     */
    public static DownloadRequest buildRequest(DownloadOptions options, HashMap<String, Object> arguments) {
        // The casts are unchecked, so a missing downloadSelections or selectedTracks makes the
        // following lines throw NullPointerException.
        Map<String, Object> selections = (Map<String, Object>) arguments.get("downloadSelections");
        List<Integer> selected = (List<Integer>) selections.get("selectedTracks");
        // Each Integer is unboxed into a primitive array for DownloadSelections, so [0, 2] becomes
        // {0, 2} and names options.tracks[0] and options.tracks[2]. A null element throws while it
        // is unboxed.
        int[] indices = new int[selected.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = selected.get(i);
        }
        String storageFolder = (String) arguments.get("storageFolder");
        DownloadRequest.Builder builder = new DownloadRequest.Builder(new DownloadSelections(options, indices),
                storageFolder != null ? storageFolder : "");
        // When the arguments have no title, the builder's title is set to null.
        builder.title = (String) arguments.get("title");
        return builder.build();
    }
}
