package com.ralronia.aegis.core.download2;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.offline.DownloadHelper;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.media.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prepares a download helper for one video and reports the downloadable tracks through the
 * Listener. A single instance keeps only the last request's listener, context and manifestUrl, so
 * overlapping calls on one instance report to the latest listener.
 */
public class TrackExtractor implements DownloadHelper.Callback {

    public Listener listener;

    public Context context;

    public String manifestUrl;

    public void prepareTracks(Context context, String manifestUrl, Listener listener) {
        this.listener = listener;
        this.manifestUrl = manifestUrl;
        this.context = context;
        MediaItem mediaItem = new MediaItem.Builder().setUri(manifestUrl).build();
        // Preparation runs asynchronously. The result arrives in onPrepared or onPrepareError.
        DownloadHelper.forMediaItem(context, mediaItem, DownloadUtil.createRenderersFactory(context),
                DownloadUtil.getHttpDataSourceFactory()).prepare(this);
    }

    /**
     * Only period 0 is read. Text formats whose language is null are skipped, as are video formats
     * whose bitrate is not positive. Video formats that DrmHelper reports as unsupported are also dropped
     * after the track is built. If nothing qualifies, the listener still gets an empty TrackSet.
     */
    @Override
    public void onPrepared(DownloadHelper downloadHelper) {
        List<Track> tracks = new ArrayList<>();
        // Counts groups, not renderers. It is advanced once per group even when every format in
        // that group is skipped, so indexes stay aligned with group positions.
        int rendererIndex = 0;
        Tracks trackInfo = downloadHelper.getTracks(0);
        for (Tracks.Group groupTrack: trackInfo.getGroups()) {
            TrackGroup trackGroup = groupTrack.getMediaTrackGroup();
            int trackType = groupTrack.getType();
            String trackGroupId = trackGroup.id;
            // The format index is passed to createTrack as the track's position within its group.
            for (int format = 0; format < trackGroup.length; format++) {
                Format exoPlayerFormat = trackGroup.getFormat(format);
                if (trackType == C.TRACK_TYPE_TEXT && exoPlayerFormat.language == null) {
                    continue;
                }
                if (trackType == C.TRACK_TYPE_VIDEO && exoPlayerFormat.bitrate <= 0) {
                    continue;
                }
                Track trackObject = VdoUtils.createTrack(rendererIndex, trackGroupId, format, trackType, exoPlayerFormat);
                if (trackType != C.TRACK_TYPE_VIDEO || DrmHelper.AppConfig.isFormatSupported(context, exoPlayerFormat)) {
                    tracks.add(trackObject);
                }
            }
            rendererIndex ++;
        }
        downloadHelper.release();
        TrackSet trackSet = new TrackSet(tracks.toArray(new Track[0]));
        listener.onTracksReady(manifestUrl, trackSet);
    }

    /**
     * The message only distinguishes live content for the log. The listener always gets the
     * original exception.
     */
    @Override
    public void onPrepareError(DownloadHelper downloadHelper, IOException e) {
        String message = e instanceof DownloadHelper.LiveContentUnsupportedException
            ? "Downloading live content unsupported" : "Failed to start download";
        VdoUtils.logError("VdoTrackExtractor", message);
        downloadHelper.release();
        listener.onError(e);
    }

    public interface Listener {
        void onTracksReady(String manifestUrl, TrackSet trackSet);

        void onError(IOException e);
    }
}
