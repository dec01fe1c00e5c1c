// Stand-in for media3's HLS media source (module media3-exoplayer-hls, which no registry serves):
// DefaultMediaSourceFactory loads HlsMediaSource$Factory by name for HLS items.
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.extractor.DefaultExtractorsFactory;
import java.io.IOException;
import java.util.List;

/**
 * Plays the segments that an HLS media playlist lists (for a master playlist, those of its first
 * variant) as one period whose duration is the sum of their #EXTINF. When prepared it loads the
 * playlist and the length of each segment on a loader thread, then plays the segments read one
 * after another as a single stream (MPEG-TS or another format the default extractors sniff).
 */
public final class HlsMediaSource extends CompositeMediaSource<Void> {

    /** The factory that DefaultMediaSourceFactory creates by reflection. */
    public static final class Factory implements MediaSource.Factory {

        private final DataSource.Factory dataSourceFactory;
        private DrmSessionManagerProvider drmSessionManagerProvider =
                new DefaultDrmSessionManagerProvider();
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy =
                new DefaultLoadErrorHandlingPolicy();

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            drmSessionManagerProvider = provider;
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            loadErrorHandlingPolicy = policy;
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory,
                    drmSessionManagerProvider.get(mediaItem), loadErrorHandlingPolicy);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final DrmSessionManager drmSessionManager;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    @Nullable private Loader loader;
    @Nullable private MediaSource segmentsSource;
    private long durationUs;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
            DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.drmSessionManager = drmSessionManager;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        // Real media3 tracks HLS playlists with a playlist tracker and refreshes live playlists.
        // This stub loads the playlist once, so a live playlist is never reloaded.
        loader = new Loader("HlsMediaSource");
        loader.startLoading(new PlaylistLoad(mediaItem.localConfiguration.uri), new LoadCallback(),
                loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MANIFEST));
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (loader != null) {
            loader.maybeThrowError();
        }
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void onChildSourceInfoRefreshed(
            Void childSourceId, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(new ForwardingTimeline(timeline) {
            @Override
            public Window getWindow(int windowIndex, Window window, long projectionUs) {
                super.getWindow(windowIndex, window, projectionUs);
                window.mediaItem = mediaItem;
                window.durationUs = durationUs;
                return window;
            }

            @Override
            public Period getPeriod(int periodIndex, Period period, boolean setIds) {
                super.getPeriod(periodIndex, period, setIds);
                period.durationUs = durationUs;
                return period;
            }
        });
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Real media3 returns an HLS media period that can switch between variants. This stub
        // hands out a period of one progressive source over the concatenated segments, so playback
        // never switches variant.
        return segmentsSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        segmentsSource.releasePeriod(mediaPeriod);
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        if (loader != null) {
            loader.release();
            loader = null;
        }
        segmentsSource = null;
    }

    /** Starts playing the segments once the playlist and the segment lengths are known. */
    private void onPlaylistLoaded(PlaylistLoad load) {
        durationUs = load.playlist.durationUs;
        List<Uri> segmentUris = load.playlist.segmentUris;
        long[] segmentLengths = load.segmentLengths;
        segmentsSource = new ProgressiveMediaSource.Factory(
                () -> new SegmentsDataSource(
                        dataSourceFactory.createDataSource(), segmentUris, segmentLengths),
                new DefaultExtractorsFactory())
                .setDrmSessionManagerProvider(unused -> drmSessionManager)
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
                .createMediaSource(MediaItem.fromUri(segmentUris.get(0)));
        // The child source's timeline is passed on through onChildSourceInfoRefreshed, which sets
        // the playlist's summed #EXTINF duration as both the window and period duration.
        prepareChildSource(null, segmentsSource);
    }

    /** Loads the playlist, then opens each segment once to learn its length. */
    private final class PlaylistLoad implements Loader.Loadable {

        private final Uri uri;
        private volatile boolean canceled;
        private M3u8Playlist playlist;
        private long[] segmentLengths;

        PlaylistLoad(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void cancelLoad() {
            canceled = true;
        }

        @Override
        public void load() throws IOException {
            DataSource dataSource = dataSourceFactory.createDataSource();
            playlist = M3u8Playlist.load(dataSource, uri);
            if (playlist.segmentUris.isEmpty()) {
                throw ParserException.createForMalformedManifest("No segments in " + uri, null);
            }
            segmentLengths = new long[playlist.segmentUris.size()];
            for (int i = 0; i < segmentLengths.length && !canceled; i++) {
                try {
                    segmentLengths[i] = dataSource.open(new DataSpec(playlist.segmentUris.get(i)));
                    if (segmentLengths[i] == C.LENGTH_UNSET) {
                        segmentLengths[i] = DataSourceUtil.readToEnd(dataSource).length;
                    }
                } finally {
                    dataSource.close();
                }
            }
        }
    }

    private final class LoadCallback implements Loader.Callback<PlaylistLoad> {

        @Override
        public void onLoadCompleted(PlaylistLoad load, long elapsedRealtimeMs, long durationMs) {
            onPlaylistLoaded(load);
        }

        @Override
        public void onLoadCanceled(PlaylistLoad load, long elapsedRealtimeMs, long durationMs,
                boolean released) {
        }

        @Override
        public Loader.LoadErrorAction onLoadError(PlaylistLoad load, long elapsedRealtimeMs,
                long durationMs, IOException error, int errorCount) {
            long retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(
                    new LoadErrorHandlingPolicy.LoadErrorInfo(
                            new LoadEventInfo(LoadEventInfo.getNewId(), new DataSpec(load.uri),
                                    elapsedRealtimeMs),
                            new MediaLoadData(C.DATA_TYPE_MANIFEST), error, errorCount));
            return retryDelayMs == C.TIME_UNSET
                    ? Loader.DONT_RETRY_FATAL
                    : Loader.createRetryAction(/* resetErrorCount= */ false, retryDelayMs);
        }
    }
}
