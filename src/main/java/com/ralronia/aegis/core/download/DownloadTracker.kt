/*
 * Tracks media downloads: it mirrors the download manager's state into a map keyed by content URI,
 * passes changes to registered DownloadListeners, and takes each new download from preparation to
 * hand-off to VdoDownloadService. The map is filled from the download index on a background thread
 * at construction and is then kept current by a DownloadManager.Listener. Adding the first
 * listener also starts a poll on the main looper that repeats every second. startDownload creates
 * a DownloadPreparer, which prepares the media and checks for DRM. In secure mode it fetches an
 * offline license through LicenseFetchTask, then builds metadata JSON, selects tracks, sends the
 * request to the service and fetches the poster and captions separately. Preparation and license
 * errors reach listeners and the session event logger through notifyError.
 */
package com.ralronia.aegis.core.download

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair

import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import com.google.common.base.Charsets
import com.ralronia.aegis.R
import com.ralronia.aegis.core.dash.VdoUtils
import com.ralronia.aegis.core.download2.DetailedDownloadOptions
import com.ralronia.aegis.core.download2.DownloadException
import com.ralronia.aegis.core.download2.DownloadServiceSpec
import com.ralronia.aegis.core.download2.DownloadSpecReader
import com.ralronia.aegis.core.download2.LicenseResult
import com.ralronia.aegis.core.download2.OfflineItemInfo
import com.ralronia.aegis.core.fetch.ErrorInfo
import com.ralronia.aegis.core.network.DictionaryProvider
import com.ralronia.aegis.core.network.DrmHelper
import com.ralronia.aegis.core.network.SchemeRoutingDataSource
import com.ralronia.aegis.core.session.DownloadSessionManager
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.offline.DownloadRequest
import com.ralronia.aegis.offline.DownloadStatus
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The manager passed in supplies the index that getDownload and loadDownloadsFromIndex read, and
 * it receives the tracker's listener. Polling and default-folder removals go through the manager
 * that DownloadUtil.getDownloadManager returns.
 */
class DownloadTracker(
    context: Context,
    private val dataSourceFactory: SchemeRoutingDataSource.RoutingDataSourceFactory,
    manager: DownloadManager
) {


    /**
     * Every later system call, service intent, path lookup and preparer uses this application
     * context rather than the context passed in.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Each notify loop iterates over a snapshot of this set, so a listener that removes itself
     * inside a callback does not break the loop. Adding the same listener twice keeps a single
     * entry.
     */
    private val listeners: CopyOnWriteArraySet<DownloadListener> =
        CopyOnWriteArraySet<DownloadListener>()
    /**
     * Keyed by the request's content URI, so a second Download with the same URI replaces the
     * first. It is written from the manager's callbacks and from the background index load, which
     * is why it is a concurrent map.
     */
    private val downloads: ConcurrentHashMap<Uri, Download> =
        ConcurrentHashMap<Uri, Download>()

    /**
     * getDownload reads this directly, so its lookups do not depend on the in-memory map having
     * finished loading.
     */
    private val downloadIndex: DownloadIndex = manager.downloadIndex

    /**
     * Starts as DownloadHelper's defaults for the context. selectTracks builds its overrides on a
     * copy made with buildUpon, so the stored value itself is never changed.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null

    /**
     * Runs the polling loop, and removeCallbacksAndMessages(null) on it drops the pending poll.
     * removeDownload posts through a separate Handler, so its posts are not dropped along with the
     * poll.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True from startPolling until stopPolling; pollDownloadStates schedules its next run only
     * while this is set.
     */
    private var refreshing = false

    /**
     * Taken from DownloadSessionManager in init and dereferenced with !! in every event callback
     * below.
     */
    private var eventLogger: DownloadSessionManager?
    private val serviceClass: Class<*>? = null
    /**
     * Replaced by each startDownload call. Its request, or null before the first call, goes with
     * every downloadChanged event sent to the event logger.
     */
    private var currentPreparer: DownloadPreparer? = null
    /**
     * Written by each startDownload and read by the preparer when it decides on a license and
     * builds the request and metadata, so a preparer uses the value stored by the latest call.
     */
    private var secureMode = true
    private val downloadListener: DownloadManager.Listener = object : DownloadManager.Listener {
        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            // Dropping the entry first means that getDownloadStatuses calls made from the
            // listeners below no longer list the removed download.
            downloads.remove(download.request.uri)
            for (listener in listeners) {
                listener.onDownloadRemoved(DownloadStatus.fromDownload(download))
            }
            eventLogger!!.onDownloadChanged(appContext, download, "downloadRemoved", null)
        }

        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            e: Exception?
        ) {
            // The map is updated before listeners run, so a listener that lists statuses during
            // the callback sees the new state.
            downloads[download.request.uri] = download
            val downloadStatus = DownloadStatus.fromDownload(download)
            for (listener in listeners) {
                listener.onDownloadChanged(downloadStatus, e)
            }
            eventLogger!!.onDownloadChanged(
                appContext, download, "downloadChanged",
                currentPreparer?.request
            )
        }
    }

    /**
     * Runs in order: default track parameters, event logger, listener registration on the manager,
     * then the index load. That load continues on a background thread after the constructor
     * returns, so status lists can be partial at first.
     */
    init {
        this.trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(context)
        eventLogger = DownloadSessionManager.getInstance()
        manager.addListener(downloadListener)
        AsyncTask.execute({
            this.loadDownloadsFromIndex()
        })
    }

    /**
     * Notifies listeners of all current downloads, and repeats every second while polling.
     */
    fun pollDownloadStates() {
        // Reads currentDownloads from DownloadUtil's manager rather than the local map, so
        // completed and failed downloads are not re-announced. checkNotNull throws if that manager
        // is null.
        for (download in Assertions.checkNotNull(
            DownloadUtil.getDownloadManager(
                this.appContext
            )
        ).currentDownloads) {
            for (listener in listeners) {
                listener.onDownloadChanged(DownloadStatus.fromDownload(download), null)
            }
        }
        if (refreshing) {
            // Clearing before posting keeps at most one poll pending, so a direct call while
            // polling restarts the one-second timer instead of starting a second loop.
            this.mainHandler.removeCallbacksAndMessages(null)
            this.mainHandler.postDelayed({ this.pollDownloadStates() }, 1000)
        }
    }

    @Throws(IOException::class)
    fun getDownload(id: String): Download? {
        return downloadIndex.getDownload(id)
    }

    /**
     * Filters by state, then by media id, and tells every listener which media ids were found.
     * Example: mediaIds ["a"] with states null returns every download whose media id is "a";
     * listeners receive {"a"}, or an empty set when nothing matches.
     */
    fun getDownloadStatuses(
        mediaIds: Array<String>?,
        states: IntArray?
    ): List<DownloadStatus> {
        val filteredDownloads =
            this.filterDownloadsByState(states)
        val downloadStatuses: MutableList<DownloadStatus> =
            ArrayList<DownloadStatus>()
        val mediaIdSet: MutableSet<String?> = HashSet<String?>()
        for ((_, download) in filteredDownloads) {
            val downloadStatus = DownloadStatus.fromDownload(
                download
            )
            // A null mediaIds array applies no id filter, while an empty array excludes every
            // download.
            if (mediaIds != null && !mediaIds.toList()
                    .contains(downloadStatus.mediaInfo.mediaId)
            ) continue
            downloadStatuses.add(downloadStatus)
            // Several downloads with one media id all appear in the returned list, but only once
            // in the set.
            mediaIdSet.add(downloadStatus.mediaInfo.mediaId)
        }
        // Listeners are called on the caller's thread even when nothing matched.
        for (listener in listeners) {
            listener.onDownloadsListed(mediaIdSet)
        }

        return downloadStatuses
    }

    /**
     * Same as getDownloadStatuses with an extra filter on DownloadStatus.saved. isDownloadActive
     * calls this, so reporting an error also triggers onDownloadsListed.
     */
    fun getFilteredDownloadStatuses(
        mediaIds: Array<String>?,
        states: IntArray?,
        saved: Boolean
    ): List<DownloadStatus> {
        val filteredDownloads =
            this.filterDownloadsByState(states)
        val downloadStatuses: MutableList<DownloadStatus> =
            ArrayList<DownloadStatus>()
        val mediaIdSet: MutableSet<String?> = HashSet<String?>()
        for ((_, download) in filteredDownloads) {
            val downloadStatus = DownloadStatus.fromDownload(
                download
            )
            if (downloadStatus.saved != saved) continue

            if (mediaIds != null && !mediaIds.toList()
                    .contains(downloadStatus.mediaInfo.mediaId)
            ) continue
            downloadStatuses.add(downloadStatus)
            mediaIdSet.add(downloadStatus.mediaInfo.mediaId)
        }
        for (listener in listeners) {
            listener.onDownloadsListed(mediaIdSet)
        }

        return downloadStatuses
    }

    /**
     * With states given, the result is a new map. Without them it is the tracker's own map, so a
     * caller that modifies it changes the tracked downloads.
     */
    fun filterDownloadsByState(states: IntArray?): ConcurrentHashMap<Uri, Download> {
        val filteredDownloads = ConcurrentHashMap<Uri, Download>()
        // Without states, all downloads are returned.
        if (states == null || 0 >= states.size) return this.downloads
        for (state in states) {
            for ((_, download) in this.downloads) {
                // The states are compared with DownloadStatus.state, not Download.state, so
                // callers must pass values of that class. Repeated states only rewrite the same
                // URI key.
                if (DownloadStatus.fromDownload(download).state == state) {
                    filteredDownloads[download.request.uri] = download
                }
            }
        }
        return filteredDownloads
    }

    /**
     * Returns once preparation has been started; the rest of the flow runs in DownloadPreparer
     * callbacks. Preparation errors reach listeners through onDownloadError and are not thrown
     * from here.
     */
    fun startDownload(
        item: MediaItem,
        renderersFactory: RenderersFactory,
        downloadRequest: DownloadRequest,
        secureMode: Boolean
    ) {
        // Stored on the tracker before the preparer exists, because the preparer reads this field
        // instead of taking it as an argument.
        this.secureMode = secureMode
        // An existing download of the same URI that has not failed is removed first, along with
        // its files, before preparing again.
        val currentDownload = downloads[item.localConfiguration!!.uri]
        if (currentDownload != null && currentDownload.state != Download.STATE_FAILED) {
            try {
                // A failed removal is only logged; preparation still continues for the new
                // request.
                this.removeDownload(currentDownload.request.id)
            } catch (exception: IOException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(exception))
            }
        }
        // Preparation loads the media through the routing data source factory given to the
        // tracker, and uses the renderers factory to map the tracks.
        val downloadHelper = DownloadHelper.forMediaItem(
            appContext,
            item,
            renderersFactory,
            this.dataSourceFactory
        )
        // Constructing the preparer starts preparation at once through its init block. Any
        // previous preparer is only dropped from this field.
        currentPreparer = DownloadPreparer(downloadHelper!!, downloadRequest)
    }

    /**
     * Builds a manager for this request through DownloadUtil and attaches the tracker's listener,
     * so the removal event updates the map and notifies listeners just like an event from the main
     * manager.
     */
    fun removeDownloadFromManager(download: Download, contentId: String) {
        val downloadManager =
            DownloadUtil.createDownloadManager(this.appContext, download.request)
        downloadManager.addListener(downloadListener)
        downloadManager.removeDownload(contentId)
    }


    fun addListener(listener: DownloadListener) {
        // Polling starts with the first listener and keeps running until removeListener leaves the
        // set empty.
        listeners.add(listener)
        if (!this.refreshing) {
            this.startPolling()
        }
    }

    private val shouldUseForeground: Boolean
        /**
         * Whether the download service should be started in foreground: the
         * service's current state if it is running, else the configured value.
         */
        get() {
            val runningServiceState =
                getServiceRunningState(this.appContext)
            val running = runningServiceState.first
            val isForeground = runningServiceState.second
            val isForegroundEnabledConfig =
                com.ralronia.aegis.core.network.DrmHelper.AppConfig.isForegroundEnabled()

            // Example: if the service is running in background while the config enables
            // foreground, the result is false, matching the running service.
            if (!running) {
                // service not running, use configured value
                return isForegroundEnabledConfig
            } else {
                return isForeground
            }
        }

    fun getServiceClass(): Class<*>? {
        return serviceClass
    }

    /**
     * A null listener is ignored, but polling still stops if the set is already empty.
     */
    fun removeListener(listener: DownloadListener?) {
        if (listener != null) {
            this.listeners.remove(listener)
        }
        if (this.refreshing && this.listeners.isEmpty()) {
            this.stopPolling()
        }
    }

    /**
     * Deletes the offline files of a download and removes the download.
     *
     * @param contentId
     * Content id of the download to remove.
     */
    @Throws(IOException::class)
    fun removeDownload(contentId: String) {
        // Poster and caption files are deleted before the index lookup, so they are removed even
        // when the index has no download with this id and the method returns early.
        deleteDownloadFiles(contentId)
        val download = getDownload(contentId) ?: return
        // The folder comes from the status of the indexed download, not from the tracker's map.
        val localStorageFolder = DownloadStatus.fromDownload(download).storageFolder
        // Downloads in the default download directory are removed through the shared manager
        if (localStorageFolder != null && localStorageFolder.contains(
                DownloadUtil.getDownloadDirectory(appContext).absolutePath
            )
        ) {
            DownloadUtil.getDownloadManager(appContext)!!.removeDownload(contentId)
            return
        }
        // Other storage folders need a manager built for the request. The removal is posted to the
        // main looper, so removeDownload returns before it runs.
        Handler(Looper.getMainLooper()).post { removeDownloadFromManager(download, contentId) }
    }

    /**
     * Adds or overwrites an entry for each indexed download but removes none. The cursor is closed
     * by use even on failure, and entries read before an IOException stay in the map.
     */
    fun loadDownloadsFromIndex() {
        try {
            downloadIndex.getDownloads().use { downloadCursor ->
                while (downloadCursor.moveToNext()) {
                    val download = downloadCursor.download
                    downloads[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            Log.w("DownloadTracker", "Failed to refresh downloads", e)
        }
    }

    /**
     * delete offline files, such as captions and poster
     */
    fun deleteDownloadFiles(contentId: String) {
        var download: Download? = null
        for ((_, value) in downloads) {
            // Matches on the media id of the request's MediaItem; the first match in map iteration
            // order is used.
            if (value.request.toMediaItem().mediaId == contentId) {
                download = value
                break
            }
        }
        if (download != null) {
            val libRequest = download.request
            try {
                // The request data is the UTF-8 metadata JSON from buildMetadata. When posterPath
                // was null, put dropped the key, so getString throws here; the error is only
                // logged and the captions are still deleted below.
                val offlineParams = JSONObject(String(libRequest.data, Charsets.UTF_8))
                val poster = File(offlineParams.getString("posterPath"))
                if (poster.delete()) {
                    VdoUtils.logDebug(
                        "DownloadTracker",
                        String.format("Poster for mediaId %s is deleted", contentId)
                    )
                }
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            }

            // A file that is already gone makes delete return false and is skipped without a log.
            for (toDeleteFile in DownloadUtil.getCaptionPaths(libRequest)) {
                val caption = File(toDeleteFile)
                if (caption.delete()) {
                    VdoUtils.logDebug(
                        "DownloadTracker",
                        String.format(
                            "Caption %s for mediaId %s is deleted",
                            Uri.parse(toDeleteFile).lastPathSegment, contentId
                        )
                    )
                }
            }
        }
    }

    fun startPolling() {
        // The flag is set before the first poll so that this poll schedules the next one.
        this.refreshing = true
        this.pollDownloadStates()
    }

    /**
     * Resume download of a content with a given contentId.
     */
    fun resumeDownload(contentId: String?) {
        try {
            val useForeground = shouldUseForeground
            // Download.STATE_QUEUED has the value 0, which the service treats as no stop reason,
            // so the download can resume. A null contentId applies the reason to every download.
            DownloadService.sendSetStopReason(
                appContext,
                VdoDownloadService::class.java,
                contentId,
                Download.STATE_QUEUED,
                useForeground
            )
        } catch (e: Exception) {
            // Any exception is recorded through DbAdapter as a crash and not rethrown, so the
            // caller gets no signal.
            val dbAdapter =
                com.ralronia.aegis.core.download2.DbAdapter.getInstance(appContext)
            dbAdapter.recordCrash(e, null, true)
        }
    }

    /**
     * Pause download of a content with given contentId.
     */
    fun pauseDownload(contentId: String?) {
        try {
            val useForeground = shouldUseForeground
            // Download.STATE_STOPPED is non-zero, so it acts as a stop reason that halts the
            // download until resumeDownload clears it.
            DownloadService.sendSetStopReason(
                appContext,
                VdoDownloadService::class.java,
                contentId,
                Download.STATE_STOPPED,
                useForeground
            )
        } catch (e: Exception) {
            val dbAdapter =
                com.ralronia.aegis.core.download2.DbAdapter.getInstance(appContext)
            dbAdapter.recordCrash(e, null, true)
        }
    }

    fun stopPolling() {
        // A poll already running still finishes, but it sees the cleared flag and schedules
        // nothing more.
        this.refreshing = false
        this.mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * onDownloadChanged arrives from the manager listener, from polling on the main looper and
     * when a poster or caption file finishes. onDownloadError comes only from the preparer's
     * notifyError.
     */
    interface DownloadListener {
        /**
         * Called when download statuses are listed.
         *
         * @param downloadStatuses
         * The media ids of the listed statuses.
         */
        fun onDownloadsListed(downloadStatuses: Set<String?>?)

        /**
         * Called when a status changes.
         */
        fun onDownloadChanged(downloadStatus: DownloadStatus?, exception: Exception?)

        /**
         * Called when a status is removed.
         */
        fun onDownloadRemoved(download: DownloadStatus?)

        /**
         * Called on download error.
         *
         * @param contentId
         * The media id of failed download.
         */
        fun onDownloadError(
            contentId: String?,
            download: DownloadStatus?
        )
    }


    /**
     * Downloading DASH playlist at first getting downloadable track list Secondly, let selected tracks to be downloaded
     *
     */
    private inner class DownloadPreparer(
        private val downloadHelper: DownloadHelper,
        val request: DownloadRequest
    ) : DownloadHelper.Callback, FileDownloadHelper.FileDownloadListener {

        /**
         * Built in onPrepared. buildMetadata needs it set, and notifyError passes it on even while
         * it is still null.
         */
        private var spec: DownloadServiceSpec? = null
        /**
         * Set only in secure mode, once a DRM format with scheme data has been found.
         */
        private var licenseTask: LicenseFetchTask? = null
        /**
         * Filled by applyLicense before startDownload. Its key set id goes into the request, and
         * its security level and annotation code go into the metadata.
         */
        private var licenseResult: LicenseResult? = null
        /**
         * Fetches the poster and caption files; each completion comes back through onDownloaded.
         */
        private val fileDownloadHelper = FileDownloadHelper()

        init {
            // Preparation therefore begins as soon as startDownload constructs the preparer.
            this.setUp()
        }

        private fun setUp() {
            val packageManager = appContext.packageManager
            // Only apps targeting API 34 or later are checked; older targets go straight to
            // preparation.
            if (appContext.applicationInfo.targetSdkVersion >= 34) {
                // The runtime grant is checked only on devices running API 34 or newer, while the
                // manifest check below applies on any device once the target is 34. Either failure
                // reports error 1007, and preparation never starts.
                if (Build.VERSION.SDK_INT >= 34 && packageManager.checkPermission(
                        "android.permission.FOREGROUND_SERVICE_DATA_SYNC",
                        appContext.packageName
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    reportPermissionError(
                        1007,
                        appContext,
                        "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                        R.string.vdo_download_permission_required
                    )
                    return
                }
                val packageName = appContext.packageName
                try {
                    val pInfo = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_PERMISSIONS
                    )
                    // The manifest must also declare the permission for preparation to go ahead.
                    val requestedPermissions = pInfo.requestedPermissions!!.toList()
                    if (!requestedPermissions.contains("android.permission.FOREGROUND_SERVICE_DATA_SYNC")) {
                        reportPermissionError(
                            1007,
                            appContext,
                            "VDO_DOWNLOAD_PERMISSION_REQUIRED",
                            R.string.vdo_download_permission_required
                        )
                        return
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    // A missing package is only logged, and preparation continues as if the
                    // permission were declared.
                    VdoUtils.logError("DownloadTracker", e.message)
                }
            }

            // Preparation runs asynchronously. The file listener is set before any file download,
            // since those start only after preparation reaches startDownload.
            downloadHelper.prepare(this)
            fileDownloadHelper.setListener(this)
        }

        override fun onPrepared(helper: DownloadHelper) {
            // A single format with DRM init data anywhere in the item puts the whole item on the
            // DRM path.
            val format = getFirstDrmFormat(helper)
            if (format == null) {
                try {
                    // Clear content skips the license even in secure mode; buildDownloadRequest
                    // then copies a null key set id.
                    spec = buildDownloadSpec(request)
                    this.startDownload(helper)
                } catch (e: JSONException) {
                    VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
                }
                return
            }
            // This check and the next only log; listeners receive no onDownloadError.
            if (Util.SDK_INT < 18) {
                Log.e(
                    "DownloadTracker",
                    "Downloading DRM protected content is not supported on API versions below 18"
                )
                return
            }
            if (!hasDrmScheme(format.drmInitData)) {
                Log.e(
                    "DownloadTracker",
                    "Downloading content where DRM scheme data is not located in the manifest is not supported"
                )
                return
            }
            try {
                // If building the spec fails here, spec stays null and spec!! below throws a
                // NullPointerException. That is reported as error 1005 with the message "Invalid
                // spec: NullPointerException".
                spec = buildDownloadSpec(request)
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            }
            lateinit var itemInfo: OfflineItemInfo
            try {
                itemInfo = DownloadSpecReader(
                    spec!!,
                    request.selections.options.mediaId
                ).buildOptions()
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
                // Error 1005 with status -1; the message names only the exception class.
                notifyError(1005, -1, "Invalid spec: " + e::class.java.simpleName)
                return
            } catch (e: NullPointerException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
                notifyError(1005, -1, "Invalid spec: " + e::class.java.simpleName)
                return
            }
            // In secure mode the download waits for LicenseFetchTask, whose onPostExecute calls
            // applyLicense or handleLicenseFailure. Otherwise it starts at once without a key set
            // id, and the metadata marks it saved_offline.
            if (secureMode) {
                licenseTask = LicenseFetchTask(appContext, itemInfo, this, helper)
                licenseTask?.execute()
            } else {
                try {
                    this.startDownload(helper)
                } catch (e: JSONException) {
                    VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
                }
            }
        }

        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            // Reported as error 1001 with status -1, so the payload holds only the message and no
            // httpStatus.
            val errorMessage =
                if (e is DownloadHelper.LiveContentUnsupportedException) "Downloading live content unsupported" else "Failed to start download"
            VdoUtils.logError("DownloadTracker", errorMessage)
            notifyError(1001, -1, errorMessage)
        }

        /**
         * Called when the poster or a caption finishes. The matching download is re-announced so
         * listeners refresh, and nothing happens if the map has no entry with that media id yet.
         */
        override fun onDownloaded(contentId: String) {
            var changedCandidate: Download? = null
            for ((_, value) in downloads) {
                if (value.request.toMediaItem().mediaId == contentId) {
                    changedCandidate = value
                    break
                }
            }
            if (changedCandidate != null) {
                for (listener in listeners) {
                    listener.onDownloadChanged(
                        DownloadStatus.fromDownload(changedCandidate),
                        null
                    )
                }
                eventLogger!!.onDownloadChanged(
                    appContext,
                    changedCandidate,
                    "downloadChanged",
                    null
                )
            }
        }

        private fun getFirstDrmFormat(helper: DownloadHelper): Format? {
            // Walks periods, renderers, track groups and tracks in that order, and returns the
            // first format carrying DRM init data. With zero periods it returns null.
            for (i in 0..<helper.periodCount) {
                val trackGroups = helper.getMappedTrackInfo(i)
                for (j in 0..<trackGroups.rendererCount) {
                    val trackGroup = trackGroups.getTrackGroups(j)
                    for (k in 0..<trackGroup.length) {
                        val trackGroupHolder = trackGroup.get(k)
                        for (l in 0..<trackGroupHolder.length) {
                            val drmData = trackGroupHolder.getFormat(l)
                            if (drmData.drmInitData != null) {
                                return drmData
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Called from LicenseFetchTask.onPostExecute. The result is stored first because
         * buildDownloadRequest and buildMetadata read it during startDownload.
         */
        fun applyLicense(helper: DownloadHelper, result: LicenseResult) {
            this.licenseResult = result
            try {
                this.startDownload(helper)
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            }
        }

        fun handleLicenseFailure(error: DownloadException) {
            VdoUtils.logError("DownloadTracker", "Failed to fetch offline DRM license")
            // The exception's code, sub code and message pass through unchanged; a sub code above
            // 0 appears as httpStatus in the payload.
            notifyError(error.errorCode, error.errorSubCode, error.errorMessage)
        }

        /**
         * True as soon as one scheme entry carries data. Example: two entries that both lack data
         * give false, so onPrepared stops after logging.
         */
        private fun hasDrmScheme(drmData: DrmInitData?): Boolean {
            if (drmData == null) {
                return false
            }
            for (i in 0..<drmData.schemeDataCount) {
                if (drmData.get(i).hasData()) {
                    return true
                }
            }
            return false
        }

        private fun buildDownloadRequest(
            helper: DownloadHelper,
            contentId: String,
            metadataJson: JSONObject
        ): androidx.media3.exoplayer.offline.DownloadRequest {
            // contentId becomes the request id and the metadata bytes become its data, which
            // deleteDownloadFiles later parses back.
            val request = helper.getDownloadRequest(
                contentId,
                metadataJson.toString().toByteArray(Charsets.UTF_8)
            )
            // In secure mode the request carries the offline license key set id that applyLicense
            // stored; clear content (no DRM format) has no licence and so no key set id.
            return if (secureMode) {
                val keySetId = licenseResult?.keySetId()
                request.copyWithKeySetId(keySetId)
            } else {
                request
            }
        }

        private fun buildDownloadSpec(request: DownloadRequest): DownloadServiceSpec {
            // The options must be DetailedDownloadOptions. The cast throws otherwise, and
            // onPrepared catches only JSONException.
            val options = request.selections.options as DetailedDownloadOptions
            val specOptions = JSONObject()
            val trackIds = JSONArray()
            for (idx in request.selections.selectedIndices) {
                val track = options.tracks[idx]
                // Only tracks of types 1 and 2 go into tids. Example: selected indices [0, 2] with
                // types 2 and 3 give tids holding only the id of track 0, although selectTracks
                // also overrides track 2.
                when (track.type) {
                    1 -> trackIds.put(track.id)
                    2 -> trackIds.put(track.id)
                }
            }
            specOptions.put("tids", trackIds)
            // Example: storageFolder "/data/dl" with mediaId "m1" gives "/data/dl/m1".
            val localStorageFolder = request.storageFolder + File.separator + options.mediaId
            val builder = DownloadServiceSpec.Builder(
                options.mediaId,
                localStorageFolder,
                "dash",
                options.metaJson,
                options.manifestUrl,
                options.licenseUrl,
                options.fallbackServers,
                options.tokenJson,
                specOptions.toString()
            )
            // Position 0 of the spec holds posterUrl, the same value getPosterPath uses for
            // the poster.
            builder.putPosition(0, options.posterUrl)
            return builder.build()
        }

        /**
         * Example: a posterUrl ending in /p/img.jpg gives <download dir>/posters/img.jpg. Only the
         * last segment names the file, so two URLs ending in the same segment share one path.
         */
        private fun getPosterPath(request: DownloadRequest): String? {
            val options = request.selections.options as DetailedDownloadOptions
            // With no posterUrl there is no poster path, and the metadata stores a null
            // posterPath.
            if (options.posterUrl == null) {
                return null
            }
            return DownloadUtil.getDownloadDirectory(appContext)
                .toString() + File.separator + "posters" + File.separator + Uri.parse(
                options.posterUrl
            ).lastPathSegment
        }

        /**
         * Passed to buildMetadata as localStorageFolder and to the event logger on errors, in
         * place of the spec's folder.
         */
        private fun getExoplayerFolder(): String {
            return DownloadUtil.getDownloadDirectory(appContext)
                .toString() + File.separator + "exoplayer"
        }

        /**
         * Scrub and caption files are named the same way as posters: by the URL's last path
         * segment, inside their own folder under the download directory.
         */
        private val scrubPath: String
            get() = DownloadUtil.getDownloadDirectory(appContext)
                .toString() + File.separator + "scrubs"

        private fun getScrubPath(scrubUrl: String): String {
            return scrubPath + File.separator + Uri.parse(scrubUrl).lastPathSegment
        }

        private val captionPath: String
            get() = DownloadUtil.getDownloadDirectory(appContext)
                .toString() + File.separator + "captions"

        private fun getCaptionPath(caption: Caption): String {
            return captionPath + File.separator + Uri.parse(caption.url).lastPathSegment
        }

        /**
         * Builds the JSON stored as the request data. put drops keys with null values, such as
         * posterPath or scrub_path, so readers must treat a missing key as null.
         */
        private fun buildMetadata(
            request: DownloadRequest,
            posterPath: String?,
            localStorageFolder: String?,
            captions: MutableList<Pair<String, Caption>>,
            secureMode: Boolean,
            scrubPath: String?
        ): JSONObject {
            val standardData = JSONObject()
            // Requires spec to have been built, on the DRM and the non-DRM path alike.
            val specMeta = spec!!.toJson()

            // captions
            val captionsJsonArray = JSONArray()
            // Each caption keeps its local file path alongside Caption.toJson of its info, in the
            // order given by the options.
            for (captionPathPair: Pair<String, Caption> in captions) {
                val captionJsonObject = JSONObject()
                captionJsonObject.put("caption_path", captionPathPair.first)
                captionJsonObject.put(
                    "caption_info",
                    Caption.toJson(captionPathPair.second)
                )
                captionsJsonArray.put(captionJsonObject)
            }
            try {
                standardData.put("title", request.selections.options.mediaInfo.title)
                standardData.put("displayTitle", request.title)
                standardData.put(
                    "description",
                    request.selections.options.mediaInfo.description
                )
                standardData.put("displayDescription", request.description)
                standardData.put("posterPath", posterPath)
                standardData.put("dlspec", specMeta)
                standardData.put("localStorageFolder", localStorageFolder)
                // saved_offline is the inverse of secureMode: true for downloads started without a
                // license fetch.
                standardData.put("saved_offline", !secureMode)
                standardData.put("scrub_path", scrubPath)
                standardData.put("captions", captionsJsonArray)
                // These keys are written only after a license was fetched, and only for non-null
                // values.
                if (this.licenseResult != null) {
                    val result = licenseResult
                    if (result!!.securityLevel() != null) {
                        standardData.put("securityLevel", result.securityLevel())
                    }
                    if (result.annotationCode() != null) {
                        standardData.put("annotationCode", result.annotationCode())
                    }
                }
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
            }
            return standardData
        }

        private fun notifyError(errorCode: Int, statusCode: Int, fallbackMessage: String?) {
            var resolvedMessage: String?
            try {
                val payload = JSONObject()
                if (!VdoUtils.isNullOrEmpty(fallbackMessage)) {
                    payload.put("message", fallbackMessage)
                }
                if (statusCode > 0) {
                    payload.put("httpStatus", statusCode)
                }
                // Example: message "Failed to start download" with status -1 gives
                // {"message":"Failed to start download"}; an empty message with status 0 gives
                // null.
                resolvedMessage = if (payload.length() > 0) payload.toString() else null
            } catch (e: JSONException) {
                VdoUtils.logError("DownloadTracker", Log.getStackTraceString(e))
                resolvedMessage = null
            }
            val errorDictionary =
                DictionaryProvider.getInstance(appContext).errors
            // A description from the error dictionary for this code takes precedence over the
            // payload text.
            val display =
                if (errorDictionary.containsKey(errorCode)) (errorDictionary[errorCode] as ErrorInfo).description else resolvedMessage
            val errorOptions = this.request.selections.options
            // The error status is built from the request's media info, and its last argument
            // records whether a saved download with this media id already exists.
            val status = DownloadStatus.createCompleted(
                errorOptions.mediaInfo,
                null,
                errorCode,
                display,
                0L,
                System.currentTimeMillis(),
                -1L,
                0L,
                0,
                null,
                isDownloadActive(errorOptions.mediaId)
            )

            for (listener in listeners) {
                listener.onDownloadError(errorOptions.mediaId, status)
            }
            // spec can still be null here, for example when the failure came from setUp or
            // onPrepareError.
            eventLogger!!.onDownloadStatusChanged(
                appContext,
                status,
                "downloadError",
                spec,
                this.request,
                getExoplayerFolder()
            )
        }

        private fun isDownloadActive(mediaId: String): Boolean {
            // Counts only downloads whose saved flag is true; as a side effect, listeners receive
            // onDownloadsListed.
            val downloadStatuses = getFilteredDownloadStatuses(arrayOf(mediaId), null, true)
            return !downloadStatuses.isEmpty()
        }

        private fun reportPermissionError(
            errorCode: Int,
            context: Context,
            resourceKeyName: String,
            fallbackResId: Int
        ) {
            // The configured description is only logged; listeners receive the resource string
            // from fallbackResId.
            val description =
                DrmHelper.AppConfig.getConfigString(context, resourceKeyName, fallbackResId)
            VdoUtils.logError("VdoDownloadManager", "Error : $errorCode, $description")
            val fallbackDescription = context.resources.getString(fallbackResId)
            notifyError(errorCode, -1, fallbackDescription)
        }

        /**
         * Gathers local paths and metadata, hands the request to the service, then fetches the
         * poster and captions alongside it.
         */
        private fun startDownload(helper: DownloadHelper) {
            val options = this.request.selections.options
            val detailedOptions = options as DetailedDownloadOptions
            val posterPath = getPosterPath(request)
            val exoplayerFolder = getExoplayerFolder()
            val scrubUrl = detailedOptions.scrubUrl
            // A null or empty scrubUrl gives no scrub path, so scrub_path is left out of the
            // metadata.
            val scrubPath =
                if (scrubUrl != null && scrubUrl.isNotEmpty()) getScrubPath(scrubUrl) else null
            val captions = mutableListOf<Pair<String, Caption>>()

            for (caption in detailedOptions.captions) {
                val captionLocalPath = getCaptionPath(caption)
                captions.add(Pair(captionLocalPath, caption))
            }
            val metadata = buildMetadata(
                request,
                posterPath,
                exoplayerFolder,
                captions,
                secureMode,
                scrubPath
            )

            // With zero periods no track is selected and no poster or caption file is fetched;
            // only the stream request is sent.
            if (helper.periodCount == 0) {
                VdoUtils.logDebug("DownloadTracker", "No periods found. Downloading entire stream.")
                startDownloadService(helper, options.mediaId, metadata)
            } else {
                // Track selection must come before startDownloadService, because the request is
                // built from the helper's current selections.
                selectTracks(helper)
                startDownloadService(helper, options.mediaId, metadata)
                val posterUrl = detailedOptions.posterUrl
                // The poster is downloaded from posterUrl into the posters folder; it is
                // skipped when posterUrl is null, since getPosterPath is then null.
                if (posterUrl != null && posterPath != null && (posterPath.isNotEmpty()))
                    this.fileDownloadHelper.downloadFile(
                        posterUrl,
                        posterPath,
                        options.mediaId
                    )
                for (pair in captions) {
                    this.fileDownloadHelper.downloadFile(
                        pair.second.url,
                        pair.first,
                        options.mediaId
                    )
                }
            }
        }

        private fun startDownloadService(
            helper: DownloadHelper,
            contentId: String,
            metadata: JSONObject
        ) {
            // Built before the try, so a failure here propagates to the caller instead of being
            // recorded as a crash.
            val exoplayerRequest = this.buildDownloadRequest(helper, contentId, metadata)
            try {
                val useForeground = shouldUseForeground
                DownloadService.sendAddDownload(
                    appContext,
                    VdoDownloadService::class.java,
                    exoplayerRequest,
                    useForeground
                )
                // The helper is released only after a successful send. If sending throws, the
                // crash is recorded and the helper is not released.
                helper.release()
            } catch (e: Exception) {
                val dbAdapter =
                    com.ralronia.aegis.core.download2.DbAdapter.getInstance(appContext)
                dbAdapter.recordCrash(e, null, true)
            }
        }

        private fun selectTracks(helper: DownloadHelper) {
            // Only period 0 is configured: its existing selections are cleared and replaced by
            // overrides built on the tracker's parameters.
            helper.clearTrackSelections(0)
            val parametersBuilder = trackSelectorParameters!!.buildUpon()
            val rendererTrackGroups = helper.getTracks(0).groups
            for (idx in this.request.selections.selectedIndices) {
                val track = this.request.selections.options.tracks[idx]
                // Both the group index and the index within the group are derived from the track
                // id through VdoUtils.
                val groupIndex = VdoUtils.extractHighBits(track.id)
                val trackIndex = VdoUtils.lowerFiveBits(track.id)
                // A track id that yields a negative group or track index is skipped; the other
                // tracks still get their overrides.
                if (groupIndex < 0 || trackIndex < 0) {
                    VdoUtils.logError(
                        "DownloadTracker",
                        String.format(
                            Locale.US,
                            "bad index + [%d, %d]", groupIndex, trackIndex
                        )
                    )
                    continue
                }
                val groupHolder = rendererTrackGroups[groupIndex]
                // Types 1, 2 and 3 each get an override for their track; any other type is
                // ignored.
                when (track.type) {
                    2 -> {
                        parametersBuilder.addOverride(TrackSelectionOverride(groupHolder.mediaTrackGroup, trackIndex))
                    }

                    1 -> {
                        parametersBuilder.addOverride(TrackSelectionOverride(groupHolder.mediaTrackGroup, trackIndex))
                    }

                    3 -> {
                        parametersBuilder.addOverride(TrackSelectionOverride(groupHolder.mediaTrackGroup, trackIndex))
                    }
                }
            }
            // All the overrides are applied together as one selection for period 0.
            helper.addTrackSelection(0, parametersBuilder.build())
        }
    }

    /**
     * Fetches offline DRM license. This is required only if secure mode is
     * enabled for downloads.
     *
     */
    private class LicenseFetchTask(
        context: Context,
        private val spec: OfflineItemInfo,
        private val preparer: DownloadPreparer,
        private val helper: DownloadHelper
    ) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * Held weakly, so this reference alone does not keep the context from being collected;
         * OfflineLicenseHelper2 receives whatever get returns, which may be null.
         */
        private var contextRef: WeakReference<Context?>? =
            WeakReference<Context?>(context)
        private var drmInfo: LicenseResult? = null
        private var licenseError: DownloadException? = null

        /**
         * Runs on a background thread, and the callback only stores its outcome. onPostExecute
         * then acts on the main thread on whatever was stored by the time requestLicense returned.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            val licenseHelper = OfflineLicenseHelper2(
                contextRef?.get(),
                this.spec,
                object : OfflineLicenseHelper2.LicenseCallback {
                    override fun onSuccess(drm: LicenseResult?) {
                        drmInfo = drm
                    }

                    override fun onError(exception: DownloadException?) {
                        licenseError = exception
                    }
                })
            licenseHelper.requestLicense()
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            // An error takes precedence even if a result was also stored.
            if (this.licenseError != null) {
                this.preparer.handleLicenseFailure(this.licenseError!!)
                return
            }
            // A result without a key set id, or no result at all, ends silently: no download
            // starts and no error is sent.
            if (this.drmInfo != null && this.drmInfo!!.keySetId() != null) {
                this.preparer.applyLicense(this.helper, this.drmInfo!!)
            }
            this.contextRef = null
        }
    }

    companion object {
        /**
         * @return A Pair where first Boolean indicates whether VdoDownloadService
         * is running or not and second Boolean indicates whether it is
         * running in foreground.
         */
        private fun getServiceRunningState(context: Context): Pair<Boolean, Boolean> {
            val manager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Looks for VdoDownloadService among the running services; the first match decides
            // both values.
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (VdoDownloadService::class.java.getName() == service.service.className) {
                    if (service.foreground) return Pair<Boolean, Boolean>(true, true)
                    else return Pair<Boolean, Boolean>(true, false)
                }
            }
            return Pair<Boolean, Boolean>(false, false)
        }
    }
}
