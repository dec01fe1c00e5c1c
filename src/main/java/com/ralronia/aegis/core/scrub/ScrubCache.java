/*
 * Builds, on the first call, one shared CacheDataSource.Factory whose SimpleCache lives in a
 * vdo_scrub_preview folder under filesDir; later calls return it and ignore their arguments. Cache
 * misses are fetched through DefaultDataSource with an HTTP factory and written to the cache, hits
 * are read back with FileDataSource, and a cache error falls back to upstream reads.
 */
package com.ralronia.aegis.core.scrub;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public abstract class ScrubCache {

    public static CacheDataSource.Factory factory = null;

    public static CacheDataSource.Factory getOrCreateFactory(Context context, File filesDir) {
        if (factory == null) {
            File cacheDir = new File(filesDir, "vdo_scrub_preview");
            // The cache is kept in the static field because a SimpleCache locks its folder, and a
            // second one on the same folder fails. NoOpCacheEvictor means entries are never
            // evicted.
            SimpleCache cache = new SimpleCache(cacheDir,
                    new NoOpCacheEvictor(), new StandaloneDatabaseProvider(context));

            CacheDataSink.Factory sinkFactory = new CacheDataSink.Factory().setCache(cache);
            DefaultDataSource.Factory sourceFactory
                    = new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory());
            FileDataSource.Factory fileFactory = new FileDataSource.Factory();

            return factory = new CacheDataSource.Factory()
                    .setCache(cache)
                    .setCacheWriteDataSinkFactory(sinkFactory)
                    .setCacheReadDataSourceFactory(fileFactory)
                    .setUpstreamDataSourceFactory(sourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
        return factory;
    }
}
