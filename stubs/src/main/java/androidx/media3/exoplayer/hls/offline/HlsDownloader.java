// Stand-in for media3's HLS downloader (module media3-exoplayer-hls, which no registry serves):
// used by VideoPreloadWorker and loaded by name by DefaultDownloaderFactory.
package androidx.media3.exoplayer.hls.offline;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.exoplayer.hls.M3u8Playlist;
import androidx.media3.exoplayer.offline.Downloader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Caches the playlists of an HLS item (a master playlist and its first variant, or a media
 * playlist) and every segment that the media playlist lists, one after another on the calling
 * thread, each keyed by its URI as the player's cache data source keys it.
 */
public final class HlsDownloader implements Downloader {

    private final Uri uri;
    private final CacheDataSource.Factory cacheDataSourceFactory;
    private volatile boolean canceled;
    @Nullable private volatile CacheWriter cacheWriter;

    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory) {
        this(mediaItem, cacheDataSourceFactory, Runnable::run);
    }

    /** The constructor that DefaultDownloaderFactory calls; the executor is not used. */
    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory,
            Executor executor) {
        // The item's stream keys are ignored here. Media3's downloader uses them to choose which
        // variants to cache.
        this.uri = mediaItem.localConfiguration.uri;
        this.cacheDataSourceFactory = cacheDataSourceFactory;
    }

    /**
     * Reports the bytes cached so far (with those cached before) and the share of segments done;
     * the content length is unknown. Returns without an exception when canceled.
     */
    @Override
    public void download(@Nullable ProgressListener progressListener) throws IOException {
        CacheDataSource dataSource = cacheDataSourceFactory.createDataSourceForDownloading();
        try {
            // Reading the playlists through the data source writes them into the cache.
            List<Uri> segmentUris = M3u8Playlist.load(dataSource, uri).segmentUris;
            int count = segmentUris.size();
            long bytesDone = 0;
            for (int i = 0; i < count && !canceled; i++) {
                long bytesBefore = bytesDone;
                int segmentsBefore = i;
                long[] segmentBytes = new long[1];
                CacheWriter writer = new CacheWriter(dataSource, new DataSpec(segmentUris.get(i)),
                        null, (requestLength, bytesCached, newBytesCached) -> {
                            segmentBytes[0] = bytesCached;
                            float part =
                                    requestLength > 0 ? (float) bytesCached / requestLength : 0;
                            if (progressListener != null) {
                                progressListener.onProgress(C.LENGTH_UNSET,
                                        bytesBefore + bytesCached,
                                        100f * (segmentsBefore + part) / count);
                            }
                        });
                cacheWriter = writer;
                if (!canceled) {
                    writer.cache();
                }
                bytesDone += segmentBytes[0];
            }
            if (progressListener != null && !canceled) {
                progressListener.onProgress(C.LENGTH_UNSET, bytesDone, 100f);
            }
        } catch (InterruptedIOException e) {
            if (!canceled) {
                throw e;
            }
        }
    }

    @Override
    public void cancel() {
        canceled = true;
        CacheWriter writer = cacheWriter;
        if (writer != null) {
            writer.cancel();
        }
    }

    /** Removes the playlists and the segments they list (as far as the cache holds them). */
    @Override
    public void remove() {
        Cache cache = cacheDataSourceFactory.getCache();
        CacheKeyFactory cacheKeyFactory = cacheDataSourceFactory.getCacheKeyFactory();
        List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        try {
            M3u8Playlist playlist = M3u8Playlist.load(
                    cacheDataSourceFactory.createDataSourceForRemovingDownload(), uri);
            uris.addAll(playlist.playlistUris);
            uris.addAll(playlist.segmentUris);
        } catch (IOException e) {
            // A playlist that is not in the cache lists nothing more to remove.
        }
        for (Uri resource : uris) {
            cache.removeResource(cacheKeyFactory.buildCacheKey(new DataSpec(resource)));
        }
    }
}
