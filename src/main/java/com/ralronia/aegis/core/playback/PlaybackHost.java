/*
 * Extends the public player interface with the lifecycle the playback core drives: prepare with
 * one InitConfig, register listeners, and dispose. InitConfig gathers everything a single playback
 * start needs into final fields, so a prepared configuration cannot change afterwards. Listener
 * registrations take WeakReference wrappers, so the host's hold on them does not by itself keep a
 * listener reachable.
 */
package com.ralronia.aegis.core.playback;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.text.TextOutput;

import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import java.lang.ref.WeakReference;

public interface PlaybackHost extends VdoPlayer{

    /**
     * Receives every start parameter at once through InitConfig instead of through separate
     * setters.
     */
    void prepare(InitConfig initConfig);

    void dispose();

    void setTrackListener(WeakReference<TrackListener> listener);

    void setTextOutput(WeakReference<TextOutput> textOutput);

    void setVideoSizeListener(WeakReference<VideoSizeListener> listener);

    /**
     * Immutable bundle of start parameters. All fields are assigned once in the constructor and
     * exposed directly.
     */
    class InitConfig {
        public final String responseJson;
        public final String host;
        public final VdoInitParams initParams;
        public final int startPosition;
        public final String annotationCode;
        public final boolean alreadyPlaying;
        public final String captionLanguage;
        public final String playerViewId;
        public final String integrityCloudId;
        public final boolean playWhenReady;
        public final float speed;
        public final boolean externalPlayback;
        public final Track[] tracks;
        public final AnalyticsSink contentSession;
        /**
         * May be null; VdoPlayerImpl derives a DRM path from it only when it is non-null.
         */
        public final Download download;
        /**
         * VdoPlayerImpl uses its label as the media id and its isDismissed flag, together with
         * initParams.usePlaybackInfo, to decide caption loading and the media info type.
         */
        public final LoadState connectionState;


        /**
         * Argument order differs from field order; analyticsSink is stored as contentSession.
         */
        public InitConfig(VdoInitParams initParams, String responseJson, int startPosition, String captionLanguage, Track[] trackList, AnalyticsSink analyticsSink, String annotationCode, String host, Download download, LoadState connectionState, float speed, boolean playWhenReady, boolean alreadyPlaying, String playerViewId, String integrityCloudId, boolean externalPlayback) {
            this.initParams = initParams;
            this.responseJson = responseJson;
            this.startPosition = startPosition;
            this.captionLanguage = captionLanguage;
            this.tracks = trackList;
            this.contentSession = analyticsSink;
            this.annotationCode = annotationCode;
            this.alreadyPlaying = alreadyPlaying;
            this.host = host;
            this.download = download;
            this.connectionState = connectionState;
            this.speed = speed;
            this.playWhenReady = playWhenReady;
            this.playerViewId = playerViewId;
            this.integrityCloudId = integrityCloudId;
            this.externalPlayback = externalPlayback;
        }
    }

    interface TrackListener {
        /**
         * Receives the watermark configurations once tracks become available.
         */
        void onTracksAvailable(WatermarkConfig[] updatedWatermarks);
    }

    interface VideoSizeListener {
        /**
         * Reports new video dimensions together with a pixel ratio.
         */
        void onVideoSizeChanged(int widthP, int heightP, float pixelRatio);
    }

    interface OptionListener {
        void onOptionReady(PlayerOption option);
    }
}
