/*
 * Preloads a streaming video into a shared media cache as a WorkManager job, and records its
 * poster for offline use. createWorkRequest runs first: it stores the cache and data source
 * factory in companion statics and packs the manifest URL, captions, poster URL, metadata and size
 * limit into the request's input Data. When the worker runs, doWork reads that Data back and
 * startDownload launches a background coroutine. That coroutine picks a DASH or HLS downloader
 * from the manifest path, attaches VTT subtitles, and stops the download once the byte limit is
 * reached. Alongside it, registerMedia downloads the poster file and inserts a database row
 * pointing to it.
 */
package com.ralronia.aegis.player.internal.cache

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralronia.aegis.core.download.DownloadUtil
import com.ralronia.aegis.core.download.FileDownloadHelper
import com.ralronia.aegis.core.download2.DbAdapter
import com.ralronia.aegis.media.PlayerOption
import com.ralronia.aegis.media.Posters
import com.ralronia.aegis.player.cache.Config
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs on a WorkManager background thread, and its inputs come only from the Data built in
 * createWorkRequest.
 */
internal class VideoPreloadWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {

    private val tag = "VideoPreloadWorker"

    /**
     * Holds the coroutine launched by startDownload; doWork does not wait for it.
     */
    private var job: Job? = null

    /**
     * Returns success once the download coroutine is launched, not when it finishes, and failure
     * when there is no manifest URL. A missing media_id, meta_data or meta_url throws at the !!
     * below, and the catch turns that into failure.
     */
    override fun doWork() =
        try {
            // Each key matches one written by createWorkRequest, and an absent key gives null.
            val manifestUri = inputData.getString("manifest_uri")
            val captionUrls = inputData.getStringArray("caption_urls")
            val captionLabels = inputData.getStringArray("caption_labels")
            val captionLangs = inputData.getStringArray("caption_langs")
            val posterUrl = inputData.getString("poster_url")
            val metaData = inputData.getString("meta_data")
            val metaUrl = inputData.getString("meta_url")
            val mediaId = inputData.getString("media_id")
            val languageCode = inputData.getString("language_code")
            val isAudioOnly = inputData.getBoolean("audio_only", false)

            if (manifestUri != null) {
                // The ending of the URL's path is checked, so a query string after .mpd or .m3u8
                // does not change the type.
                val mimeType = getMimeType(manifestUri.toString())
                // The size limit falls back to the companion config when the request carries no
                // max_size. The value is in megabytes and is converted in startDownload.
                startDownload(
                    inputData.getLong("max_size", config.maxSize),
                    mediaId!!,
                    metaData!!,
                    metaUrl!!,
                    languageCode,
                    posterUrl,
                    manifestUri,
                    captionUrls,
                    captionLabels,
                    captionLangs,
                    isAudioOnly,
                    mimeType
                )
                ListenableWorker.Result.success()
            } else {
                ListenableWorker.Result.failure()
            }
        } catch (exception: Exception) {
            ListenableWorker.Result.failure()
        }

    private fun addSubtitles(
        captionUrls: Array<String>?,
        captionLabels: Array<String>?,
        captionLangs: Array<String>?,
        mediaItem: MediaItem,
    ): MediaItem {
        // Any exception while building subtitles returns the original item with no subtitles at
        // all rather than a partial list. One example is a label or language array shorter than
        // the URL array.
        return try {
            val subtitles = mutableListOf<MediaItem.SubtitleConfiguration>()

            // The three arrays are matched by position, so index i of each describes the same
            // caption, and every caption is typed as WebVTT.
            captionUrls?.forEachIndexed { index, url ->
                val subtitle = MediaItem.SubtitleConfiguration.Builder(url.toUri())
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(captionLangs?.get(index))
                    .setLabel(captionLabels?.get(index))
                    .build()
                subtitles.add(subtitle)
            }

            // The built list replaces any subtitle configurations already on the item.
            mediaItem.buildUpon()
                .setSubtitleConfigurations(subtitles)
                .build()
        } catch (_: Exception) {
            mediaItem
        }
    }

    /**
     * Saves the poster under posters in the download directory, named by the last path segment of
     * its URL. Returns the saved path, or null if that name would place the file outside that
     * folder.
     */
    private suspend fun downloadPoster(context: Context, url: String, downloadId: String): String? {
        val postersDir = File(DownloadUtil.getDownloadDirectory(context), "posters")
        val posterFile = File(postersDir, url.toUri().lastPathSegment.toString())
        // Normalizing removes dot segments, so a name such as .. resolves to a different parent
        // and the URL is rejected before anything is written.
        if (posterFile.normalize().parentFile != postersDir.normalize()) {
            return null
        }
        val downloadPath = posterFile.absolutePath

        return withContext(Dispatchers.IO) {
            var isDownloadComplete = false
            val fileDownloadHelper = FileDownloadHelper()
            // The listener only sets the flag, and its argument is ignored.
            fileDownloadHelper.setListener { _ ->
                isDownloadComplete = true
            }
            fileDownloadHelper.downloadFile(url, downloadPath, downloadId)
            // Poll until the helper reports that the download finished
            while (!isDownloadComplete) {
                // Sleeping in 100 ms steps blocks this IO thread for as long as the poster
                // download takes.
                Thread.sleep(100)
            }
            return@withContext if (isDownloadComplete) downloadPath else null
        }
    }

    /**
     * Picks the MIME type from the URL's path suffix, ignoring case. For example, a path ending in
     * .MP4 gives video/x-unknown, and startDownload then takes the HLS branch, since it checks
     * only for the DASH type.
     */
    private fun getMimeType(manifestUrl: String): String {
        val path = manifestUrl.toUri().path.orEmpty()
        return when {
            path.endsWith(".mpd", ignoreCase = true) -> {
                MimeTypes.APPLICATION_MPD  // "application/dash+xml"
            }

            path.endsWith(".m3u8", ignoreCase = true) -> {
                MimeTypes.APPLICATION_M3U8 // "application/x-mpegURL"
            }

            else -> "video/x-unknown" // Fallback or unknown type
        }
    }

    /**
     * Launches the download and returns at once. maxSize is in megabytes: a limit of 500 gives 500
     * × 1024 × 1024 = 524,288,000 bytes, the value the cancel checks compare against.
     */
    private fun startDownload(
        maxSize: Long,
        id: String,
        metaData: String,
        metaUrl: String,
        languageCode: String?,
        posterUrl: String?,
        manifestUrl: String,
        captionUrls: Array<String>?,
        captionLabels: Array<String>?,
        captionLangs: Array<String>?,
        isAudioOnly: Boolean,
        mimeType: String
    ) {
        // Convert the configured size from megabytes to bytes
        val maxCacheSize = maxSize * 1024 * 1024

        try {
            val uri = manifestUrl.toUri()
            // Runs in GlobalScope, so the download is not tied to the worker and keeps going after
            // doWork returns. Only the launch itself is inside this try, so failures inside the
            // coroutine are handled by the inner catches.
            job = GlobalScope.launch(Dispatchers.IO) {
                // In a process where createWorkRequest never ran, the factory is made as
                // VdoPreCacheManager makes it.
                val cacheDataSource = cacheDataSourceFactory ?: DownloadUtil.getCacheDataSourceFactory(applicationContext)
                val mediaItem = MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(mimeType)
                    .build()

                // Subtitles are added only when there is at least one caption URL; an empty array
                // from a request without captions leaves the item unchanged.
                val mediaItemWithSubtitles = if (!captionUrls.isNullOrEmpty()) {
                    addSubtitles(captionUrls, captionLabels, captionLangs, mediaItem)
                } else {
                    mediaItem
                }

                if (mimeType == MimeTypes.APPLICATION_MPD) {
                    val downloader = DashDownloader(mediaItemWithSubtitles, cacheDataSource)
                    if (!posterUrl.isNullOrEmpty()) {
                        // Poster registration starts in its own coroutine before the download
                        // begins and runs alongside it. It is skipped when the request had no
                        // poster, since createWorkRequest then sends an empty string.
                        registerMedia(
                            applicationContext,
                            posterUrl,
                            id,
                            metaUrl,
                            languageCode,
                            metaData
                        )
                    }
                    try {
                        // Each progress report passes the bytes so far to the limit check,
                        // together with this downloader so the check can cancel the same download
                        // that is reporting.
                        downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                            cancelDashIfOverLimit(
                                maxCacheSize,
                                downloader,
                                contentLength,
                                bytesDownloaded,
                                percentDownloaded
                            )
                        }
                    } catch (e: Exception) {
                        // Errors from the download are logged and not rethrown, so the worker's
                        // result does not depend on them.
                        Log.e(tag, Log.getStackTraceString(e))
                    }
                } else {
                    // Used for the HLS type and also for any path that ends in neither .mpd nor
                    // .m3u8.
                    val downloader = HlsDownloader(mediaItemWithSubtitles, cacheDataSource)
                    if (!posterUrl.isNullOrEmpty()) {
                        registerMedia(
                            applicationContext,
                            posterUrl,
                            id,
                            metaUrl,
                            languageCode,
                            metaData
                        )
                    }
                    try {
                        downloader.download { contentLength, bytesDownloaded, percentDownloaded ->
                            cancelHlsIfOverLimit(
                                maxCacheSize,
                                downloader,
                                contentLength,
                                bytesDownloaded,
                                percentDownloaded
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(tag, Log.getStackTraceString(e))
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(tag, e.toString())
        }
    }

    /**
     * The poster download and database insert run in a GlobalScope coroutine, and nothing is
     * inserted if downloadPoster returns null.
     */
    private fun registerMedia(context: Context, posterUrl: String, mediaId: String, metaUrl: String, languageCode: String?, metaData: String?) {
        GlobalScope.launch {
            val appContext = context.applicationContext
            val dbAdapter = DbAdapter.getInstance(appContext)
            val posterPath = downloadPoster(appContext, posterUrl, mediaId)
            if (posterPath != null) {
                // The check runs before the insert: with 11 stored entries removeOldestAlbumArt is
                // called first, while with 10 it is not.
                if (dbAdapter.albumArtCount > 10) {
                    dbAdapter.removeOldestAlbumArt(appContext)
                }
                // The row links the media id to both the remote poster URL and the local file
                // path, together with the metadata passed in the work request.
                dbAdapter.insertPreCacheAlbumArt(mediaId, posterUrl, posterPath, metaUrl, languageCode, metaData)
            }
        }
    }

    companion object {
        /**
         * Set by each createWorkRequest call and shared by every worker in the process.
         */
        var cache: SimpleCache? = null

        /**
         * Read by startDownload, which makes a factory from DownloadUtil instead while this is
         * still null.
         */
        var cacheDataSourceFactory: CacheDataSource.Factory? = null

        /**
         * Until createWorkRequest runs, a default Config supplies the max_size fallback in doWork.
         */
        var config: Config = Config()

        /**
         * Must be called before the request is enqueued, since it sets the shared statics the
         * worker reads. Builds a one-time request whose Data carries every string the worker
         * needs.
         */
        fun createWorkRequest(
            cacheDataSourceFactory: CacheDataSource.Factory,
            cache: SimpleCache,
            mediaId: String,
            manifestUri: Uri,
            metaData: String,
            metaUrl: String,
            languageCode: String,
            playerOption: PlayerOption,
            config: Config
        ): OneTimeWorkRequest {
            // The cache and factory are stored in process-wide statics rather than in the input
            // Data, because Data can hold only primitives and strings. The most recent request
            // therefore sets them for every worker; the size limit goes with each request.
            this.cache = cache
            this.cacheDataSourceFactory = cacheDataSourceFactory
            this.config = config
            val tempCaptionUrls = mutableListOf<String?>()
            val tempCaptionLabels = mutableListOf<String?>()
            val tempCaptionLangs = mutableListOf<String?>()

            // Each caption adds one entry to all three lists, so they stay the same length and
            // aligned by index for addSubtitles.
            playerOption.captions?.forEach {
                tempCaptionUrls.add(it.url)
                tempCaptionLabels.add(it.label)
                tempCaptionLangs.add(it.lang)
            }
            // Only the first poster is used; with none, the empty string makes the worker skip
            // poster registration.
            val posterUrl = if (!playerOption.posters.isNullOrEmpty())
                (playerOption.posters!![0] as Posters).url
            else
                ""

            val data = Data.Builder()
                .putString("manifest_uri", manifestUri.toString())
                .putStringArray("caption_urls", tempCaptionUrls.toTypedArray())
                .putStringArray("caption_labels", tempCaptionLabels.toTypedArray())
                .putStringArray("caption_langs", tempCaptionLangs.toTypedArray())
                .putString("meta_data", metaData)
                .putString("meta_url", metaUrl)
                .putString("media_id", mediaId)
                .putString("language_code", languageCode)
                .putBoolean("audio_only", playerOption.audioOnly)
                .putString("poster_url", posterUrl)
                .putLong("max_size", config.maxSize)
                .build()

            return OneTimeWorkRequestBuilder<VideoPreloadWorker>()
                .setInputData(data)
                .build()
        }

        /**
         * Cancels once the bytes downloaded reach the limit, inclusive: with a 524,288,000-byte
         * limit, a report of exactly 524,288,000 bytes cancels. The check runs only when progress
         * is reported.
         */
        private fun cancelDashIfOverLimit(
            maxCacheSize: Long,
            downloader: DashDownloader,
            contentLength: Long,
            bytesDownloaded: Long,
            percentDownloaded: Float
        ) {
            if (bytesDownloaded >= maxCacheSize) {
                downloader.cancel()
            }
        }

        /**
         * Applies the same limit check as the DASH version, for an HlsDownloader.
         */
        private fun cancelHlsIfOverLimit(
            maxCacheSize: Long,
            downloader: HlsDownloader,
            contentLength: Long,
            bytesDownloaded: Long,
            percentDownloaded: Float
        ) {
            if (bytesDownloaded >= maxCacheSize) {
                downloader.cancel()
            }
        }
    }
}
