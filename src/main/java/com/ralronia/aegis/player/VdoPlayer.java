/*
 * The contract for controlling a player. A caller loads media with VdoInitParams, registers
 * PlaybackEventListener instances for loading, start, seek, error, track, timeline, state, speed
 * and option callbacks, and drives playback with play, pause, seekTo and related calls. Query
 * methods report duration, position, buffering, tracks, media info and state. Listener callbacks
 * that carry VdoInitParams identify the params the event belongs to.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

/**
 * Interface for controlling video playback
 */
public interface VdoPlayer {
    /**
     * Listener interface for playback life-cycle events
     */
    interface PlaybackEventListener {
         void onPlaybackStarted(VdoInitParams params);
         void onLoading(VdoInitParams params);
         void onSeek(long targetPos);
         void onPositionChanged(long position);
         void onLoadError(VdoInitParams params, ErrorDescription error);
         void onError(VdoInitParams params, ErrorDescription error);
         void onMediaLoaded(VdoInitParams params);
         void onTracksChanged(Track[] availableTracks, Track[] selectedTracks);
         /**
          * reason is a plain int marked with TimelineChangeReason, which declares no values, so
          * nothing here restricts the numbers passed.
          */
         void onTimelineChanged(VdoTimeLine timeline,
                                @TimelineChangeReason int reason);
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlaybackSpeedChanged(float playbackSpeed);

        void onPlayerOptionChanged(PlayerOption playerOption);
    }

    /**
     * Has no members and no explicit retention, so it only marks int parameters and cannot be read
     * through reflection at runtime.
     */
    @interface TimelineChangeReason {
    }

    /**
     * Takes the VdoInitParams that listener callbacks such as onLoading and onMediaLoaded pass
     * back.
     */
    void load(VdoInitParams params);

    boolean isInitialized();

    void addEventListener(PlaybackEventListener listener);
    void removeEventListener(PlaybackEventListener listener);

    void play();
    void pause();
    void stop();
    void setPlaybackSpeed(float speed);
    void setPlayWhenReady(boolean playWhenReady);
    void seekTo(long position);

    void selectTracks(Track[] tracks);

    void setAutoResumeCallback(AutoResumeCallback autoResumeCallback);
    void searchSubtitles(String searchQuery, SubtitleSearchListener subtitleSearchListener);

    VdoTimeLine getTimeline();

    long getDuration();
    long getCurrentPosition();
    long getBufferedPosition();
    int getBufferPercentage();
    int getPlaybackState();

    float getVolume();
    Track[] getAvailableTracks();
    Track[] getSelectedTracks();
    boolean isPlaying();
    boolean isPaused();
    boolean getPlayWhenReady();

    void release();
    Object getAttribute(String key);

    MediaInfo getMediaInfo();

    PlayerOption getPlayerOption();
}
