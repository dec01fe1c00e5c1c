/*
 * Preloads media in the background through one shared instance. preloadMedia fetches metadata from
 * a remote endpoint, and preload parses it to get a manifest URI (or the poster URI as a
 * fallback). It then enqueues a unique WorkManager job that caches the stream. The cache factory
 * and SimpleCache come from DownloadUtil on first use. The Config kept in the companion goes to
 * every work request, and a failed metadata fetch enqueues nothing.
 */
package com.ralronia.aegis.player.cache

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.ralronia.aegis.core.dash.DashManifests
import com.ralronia.aegis.core.download.DownloadUtil
import com.ralronia.aegis.core.fetch.MediaMetadata2
import com.ralronia.aegis.core.fetch.MetaFetcher
import com.ralronia.aegis.player.VdoInitParams
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker

class VdoPreCacheManager private constructor(context: Context) {
    /**
     * Keeps the application context, since the instance lives in a static field for the life of
     * the process.
     */
    private val context: Context = context.applicationContext
    /**
     * Lazy, so the factory is built on the first getter or preload call rather than at
     * construction.
     */
    private val cacheDataSourceFactoryLazy: Lazy<CacheDataSource.Factory> =
        lazy { DownloadUtil.getCacheDataSourceFactory(this.context) }
    private val simpleCacheLazy: Lazy<SimpleCache> =
        lazy { DownloadUtil.getMediaCache(this.context) }

    fun getCacheDataSourceFactory(): CacheDataSource.Factory {
        return cacheDataSourceFactoryLazy.value
    }

    fun getSimpleCache(): SimpleCache {
        return simpleCacheLazy.value
    }

    /**
     * The URL takes the mediaId, then adds /player/{playerId} only when playerId is non-empty. For
     * example, m1 with p2 ends in /m1/player/p2. acceptLanguage is passed on as the user id.
     */
    private fun fetchMetaAndPreload(mediaId: String, playerId: String?, acceptLanguage: String?) {
        val urlBuilder = StringBuilder("https://dev.videoplatform.example/api/meta/$mediaId")
        if (!playerId.isNullOrEmpty()) urlBuilder.append("/player/$playerId")
        val url = urlBuilder.toString()
        val initParams = VdoInitParams.Builder().setEncodedPlayback(mediaId).setUserId(acceptLanguage).build()
        MetaFetcher(context).request(
            url,
            initParams.userId,
            initParams,
            object : MetaFetcher.Listener {
                override fun onResult(
                    token: Any, responseCode: Int, meta: String, latency: Long,
                    metaUrl: String, languageCode: String
                ) {
                    // The !! throws if metaUrl parses to a URI with no path.
                    preload(mediaId, meta, Uri.parse(metaUrl).path!!, languageCode)
                }

                // Empty handler, so an error leaves nothing enqueued. onRetry below is empty too.
                override fun onError(
                    token: Any,
                    code: Int,
                    error: String?,
                    cause: Throwable?,
                    metaUrl: String,
                    languageCode: String
                ) {}

                override fun onRetry(token: Any?, code: Int, error: String?, retry: Boolean) {}
            })
    }

    private fun preload(mediaId: String, meta: String, path: String, languageCode: String) {
        val mediaMetadata = MediaMetadata2(meta)
        val qualities = mediaMetadata.getQualities()
        // Without at least one quality there is nothing to preload.
        if (qualities == null || qualities.isEmpty()) {
            return
        }
        val posters = mediaMetadata.getPosters(qualities[0]) ?: return
        // An empty poster string gives no fallback URI.
        var bannerImageUri = if (posters.length > 0) Uri.parse(posters) else null
        val playerOption = mediaMetadata.buildPlayerOption(mediaId, null)

        var streamInfoUri: Uri? = null
        // Manifest failures are swallowed so that the poster URI can stand in.
        try {
            streamInfoUri = DashManifests.createManifest(context, mediaId, meta, null)
        } catch (_: Exception) {
        }
        if (streamInfoUri == null) {
            streamInfoUri = bannerImageUri
        }
        // If both the manifest and the poster URI are null, no work is enqueued.
        if (streamInfoUri != null) {
            val cacheDataSourceFactory = getCacheDataSourceFactory()
            val simpleCache = getSimpleCache()
            // Prepare the worker with input data
            val workRequest = VideoPreloadWorker.createWorkRequest(
                cacheDataSourceFactory, simpleCache, mediaId, streamInfoUri, meta, path, languageCode, playerOption!!, config
            )
            // Enqueue the unique work
            WorkManager.getInstance(context).enqueueUniqueWork(
                streamInfoUri.toString(),
                ExistingWorkPolicy.KEEP, // This policy ensures that if work with the same unique name is enqueued, it won't replace the existing one
                workRequest
            )
        }
    }

    fun preloadMedia(mediaId: String, playerId: String?, languageCode: String?) {
        fetchMetaAndPreload(mediaId, playerId, languageCode)
    }

    companion object {
        @Volatile
        private var instance: VdoPreCacheManager? = null
        /**
         * Shared by all work requests and replaced only when the instance is first created.
         */
        private var config = Config()

        /**
         * Double-checked locking creates one instance. The config argument is stored only on that
         * first call, and later calls ignore it.
         */
        @JvmStatic
        fun getInstance(context: Context, config: Config): VdoPreCacheManager {
            return instance ?: synchronized(this) {
                instance ?: VdoPreCacheManager(context.applicationContext).also {
                    instance = it
                    this.config = config
                }
            }
        }
    }
}
