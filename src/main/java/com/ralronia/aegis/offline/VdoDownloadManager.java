/*
 * Manages offline media downloads: it starts and updates Widevine-protected downloads through a
 * DownloadTracker, answers status queries, removes downloads, and turns tracker callbacks into
 * EventListener events. Public entry points are called on the caller's thread and push slow work
 * to a worker HandlerThread. A second delete thread sweeps entries that DbAdapter has marked
 * deleted, clearing DownloadManager jobs, files, the database row and the offline license. Removal
 * has two phases: deleteDownloadsNow marks entries and reports onDeleted, then
 * cleanupPendingDeletes does the physical cleanup; that sweep also runs once at construction to
 * finish any leftovers. Query results come back on the querying thread's Looper.
 */
package com.ralronia.aegis.offline;

import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import com.ralronia.aegis.VdoCrashlytics;
import com.ralronia.aegis.core.dash.DashManifests;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.download2.DetailedDownloadOptions;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.sync.SyncScheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VdoDownloadManager {

    /**
     * Shared instance, created lazily by the synchronized getInstance methods so concurrent first
     * calls still build only one manager.
     */
    public static VdoDownloadManager instance;

    /**
     * Copy-on-write set, so listeners can be added or removed from any thread while callbacks
     * iterate over a stable snapshot.
     */
    public final CopyOnWriteArraySet<EventListener> listeners;
    /**
     * Posts deletion events onto the main thread.
     */
    public final Handler mainHandler;
    /**
     * Runs queries and removal requests off the caller's thread, in the order they were posted.
     */
    public final HandlerThread workerThread;
    public final Handler workerHandler;
    /**
     * Separate thread for cleanupPendingDeletes, so slow file, DownloadManager and license work
     * does not hold up queries queued on the worker thread.
     */
    public final HandlerThread deleteThread;
    public final Handler deleteHandler;
    /**
     * Its logCaller is called first in every public entry point.
     */
    public final SyncScheduler threadChecker;
    /**
     * True while statusListener is registered with coreManager. It is volatile so a change made on
     * one thread is seen by the others.
     */
    public volatile boolean listening = false;

    public Context context;
    public DownloadTracker coreManager;

    /**
     * Receives download events, either from statusListener (via coreManager) or from dispatchEvent
     * after deletions.
     */
    public interface EventListener {
        /** called when a download is first reported */
        void onStarted (String mediaId, DownloadStatus status);

        /** called when status changes for a download that was previously reported */
        void onProgress (String mediaId, DownloadStatus status);

        /** called when download has completed */
        void onCompleted (String mediaId, DownloadStatus status);

        /** called when an error is reported for a download */
        void onStatusUpdate (String mediaId, DownloadStatus status);

        /** called when downloads are deleted */
        void onDeleted (String mediaId);
    }

    @NonNull
    public static synchronized VdoDownloadManager getInstance(@NonNull Context context) {
        // Delegates with a null second argument, so both overloads share one instance.
        return getInstance(context, null);
    }

    @NonNull
    public static synchronized VdoDownloadManager getInstance(@NonNull Context context, @Nullable String ignored) {
        // Only the first call creates the manager. Later calls return it unchanged, whatever
        // context or string they pass.
        if (instance == null) {
            instance = new VdoDownloadManager(context, ignored);
        }
        return instance;
    }

    public VdoDownloadManager(@NonNull Context context, @Nullable String ignored) {
        // Keeps the application context, so the long-lived singleton never holds on to an
        // Activity.
        this.context = context.getApplicationContext();
        VdoCrashlytics.init(this.context);
        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());

        workerThread = new HandlerThread("VdoDownloadManager");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        deleteThread = new HandlerThread("VdoDownloadManager-DEL");
        deleteThread.start();
        deleteHandler = new Handler(deleteThread.getLooper());

        coreManager = DownloadUtil.getDownloadNotifier(this.context);
        threadChecker = SyncScheduler.getInstance(this.context);
        // Queues a sweep at startup so entries marked deleted in an earlier run are still cleaned
        // up.
        scheduleCleanup();
    }

    /**
     * Specify an EventListener to receive events for downloads.
     * Depending on download state, appropriate EventListener method will be called.
     * @param eventListener new listener
     */
    public void addListener (@Nullable EventListener eventListener) {
        threadChecker.logCaller();
        if (eventListener != null) listeners.add(eventListener);
        // Registers with coreManager only when the first listener arrives. The listening flag
        // prevents registering statusListener twice.
        if (!listeners.isEmpty() && !listening) startListening();
    }

    /**
     * Remove a previously added EventListener instance.
     * If all listeners are removed, eligible events will begin receiving once an EventListener is added.
     * @param eventListener listener to remove
     */
    public void removeListener (@Nullable EventListener eventListener) {
        threadChecker.logCaller();
        if (eventListener != null) listeners.remove(eventListener);
        // Unregisters from coreManager once no listeners remain. This runs even when the argument
        // was null.
        if (listeners.isEmpty()) stopListening();
    }

    /**
     * Downloads items specified by a DownloadRequest.
     * @param downloadRequest request info
     * @throws NullPointerException if param is null
     * @throws IllegalArgumentException if request selected too many or no tracks
     */
    public void startDownload (@NonNull DownloadRequest downloadRequest) {
        threadChecker.logCaller();
        // Passes true as secureMode; updateDownload passes false through the same path.
        startRequest(downloadRequest, true);
    }

    /**
     * Update a request for in-progress/previously added download.
     * @param downloadRequest new info for the download
     * @throws NullPointerException if param is null
     * @throws IllegalArgumentException if request selects too many or no tracks
     */
    public void updateDownload (@NonNull DownloadRequest downloadRequest) {
        threadChecker.logCaller();
        startRequest(downloadRequest, false);
    }

    /**
     * Returns a map for the given media IDs.
     * @param mediaIds array of media IDs
     */
    @NonNull
    public Map<String, Date> getStatusMap (@Nullable String[] mediaIds) {
        threadChecker.logCaller();
        // The result comes straight from the database's last-played map for these ids.
        return DbAdapter.getInstance(context).getLastPlayedMap(mediaIds);
    }

    public void pauseDownload (@NonNull String mediaId) {
        threadChecker.logCaller();
        coreManager.pauseDownload(mediaId);
    }

    public void resumeDownload (@NonNull String mediaId) {
        threadChecker.logCaller();
        coreManager.resumeDownload(mediaId);
    }

    /**
     * Fetch already completed downloads
     * @param query specify filters on downloads to return
     * @param resultListener listener to receive results
     */
    public void queryCompletedDownloads (@NonNull Query query, @NonNull QueryResultListener resultListener) {
        threadChecker.logCaller();
        // Created on the calling thread, so that thread must have a Looper; the results are later
        // posted back through it.
        final Handler handler = new Handler();
        workerHandler.post(() -> fetchCompleted(query, handler, resultListener));
    }

    /**
     * Fetch all downloads, both queued and completed
     * @param query specify filters on downloads to return
     * @param resultListener listener to receive results
     */
    public void queryAllDownloads (@NonNull Query query, @NonNull QueryResultListener resultListener) {
        threadChecker.logCaller();
        final Handler handler = new Handler();
        workerHandler.post(() -> fetchAll(query, handler, resultListener));
    }

    /**
     * Removes specified downloads, also deleting any downloaded content.
     * @param mediaIds array of media IDs
     */
    public void removeDownloads (@NonNull String... mediaIds) {
        threadChecker.logCaller();
        // Runs on the worker thread because deleteDownloadsNow touches the database and
        // coreManager.
        workerHandler.post(() -> deleteDownloads(mediaIds));
    }

    // time-consuming! call from non-ui thread
    public final void deleteDownloads (@Nullable String[] mediaIds) {
        deleteDownloadsNow(mediaIds);
    }

    public final void deleteDownloadsNow (@Nullable String... mediaIds) {
        VdoUtils.logDebug("VdoDownloadManager", "rem st");

        if (mediaIds == null || mediaIds.length == 0) {
            Log.w("VdoDownloadManager", "no args provided to remove");
            return;
        }

        // Duplicates collapse in the set and a null id is dropped, so each real id is marked and
        // reported once.
        final HashSet<String> deletable = new HashSet<>(Arrays.asList(mediaIds));
        deletable.remove(null);
        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        HashSet<String> valid = filterValid(dbAdapter, deletable);
        // onDeleted is reported only for ids that markDeleted accepted, and the events are posted
        // to the main thread.
        for (String id: valid) {
            notifyListeners(false, id, null);
        }

        // Physical removal happens later on the delete thread, driven by the marks set just above.
        scheduleCleanup();

        // Uses the original array, duplicates included, to drop matching downloads from
        // coreManager.
        removeCompletedById(mediaIds);
    }

    /**
     * For each id it deletes the queue item, then marks the entry deleted. An id is returned only
     * when markDeleted returns true. Database errors are logged per id, so one failing id does not
     * stop the rest.
     */
    public final HashSet<String> filterValid(DbAdapter dbAdapter, HashSet<String> candidates) {
        HashSet<String> validIds = new HashSet<>();
        if (candidates == null || candidates.size() == 0 || dbAdapter == null) return validIds;
        for (String id: candidates) {
            try {
                dbAdapter.deleteQueueItem(id);
            } catch (@NonNull SQLiteException | IllegalStateException e)  {
                VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
            }

            try {
                if (dbAdapter.markDeleted(id)) {
                    validIds.add(id);
                }
            } catch (@NonNull SQLiteException | IllegalStateException e) {
                VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
            }
        }
        return validIds;
    }

    /**
     * Runs on the delete thread. It reads every id marked deleted and fully removes each one. A
     * database error while listing ends the sweep and is logged; the marks stay for the next
     * sweep.
     */
    public final void cleanupPendingDeletes() {
        final DbAdapter dbAdapter = DbAdapter.getInstance(context);
        try {
            HashSet<String> mediaIds = dbAdapter.getDeletedMediaIds();
            VdoUtils.logDebug("VdoDownloadManager", "rem " + mediaIds.size());

            for (String mediaId: mediaIds) {
                removeDownloadEntry(dbAdapter, mediaId);
            }

            VdoUtils.logDebug("VdoDownloadManager", "rem end");
        } catch (@NonNull SQLiteException | IllegalStateException e) {
            VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
        }
    }

    public final void scheduleCleanup() {
        deleteHandler.post(this::cleanupPendingDeletes);
    }

    /**
     * Reads the key id and license URL first, because deleteOfflineVdo later removes the record
     * they come from. It then removes DownloadManager jobs, the download directory and the row,
     * and releases the license last. Each step catches its own errors, so a failure in one step
     * does not skip the others.
     */
    public final void removeDownloadEntry(DbAdapter dbAdapter, String mediaId) {
        byte[] keySetId = null;
        String licenseUrl = null;
        try {
            String keyId = dbAdapter.getKeyId(mediaId);
            if (keyId != null && !keyId.isEmpty()) {
                // The stored key id is Base64 text. An invalid value throws
                // IllegalArgumentException, which is caught below and leaves keySetId null, so the
                // license release is skipped.
                keySetId = Base64.decode(keyId, Base64.DEFAULT);
            }
            licenseUrl = dbAdapter.getLicense(mediaId);
        } catch (@NonNull JSONException | SQLiteException | IllegalStateException | IllegalArgumentException e) {
            VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
        }

        HashSet<Long> dmsIds = new HashSet<>();
        String dlidsJson = dbAdapter.getDlIdentifiers(mediaId);
        VdoUtils.logDebug("VdoDownloadManager", "dlids: " + dlidsJson);
        if (!VdoUtils.isNullOrEmpty(dlidsJson)) {
            try {
                // If parsing fails, dmsIds stays empty, toLongArray returns an empty array and no
                // DownloadManager jobs are removed.
                dmsIds = parseDmsIds(dlidsJson);
            } catch (JSONException e) {
                VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
            }

            long[] dids = toLongArray(dmsIds);
            if (dids != null && dids.length != 0) {
                VdoUtils.logDebug("VdoDownloadManager", "rm " + dids.length + " from dms");
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.remove(dids);
            }
        }

        try {
            String downloadDir = dbAdapter.getFilePath(mediaId);
            // A directory is deleted only when its stored path contains the media id. For example,
            // with id "abc" a path ending in "/abc" is removed, while a path without "abc" is left
            // alone.
            if (!VdoUtils.isNullOrEmpty(downloadDir) && !VdoUtils.isNullOrEmpty(mediaId) && downloadDir.contains(mediaId)) {
                VdoUtils.logDebug("VdoDownloadManager", "rm " + downloadDir);
                deleteRecursively(new File(downloadDir));
            }
        } catch (Exception e) {
            VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
        }

        try {
            dbAdapter.deleteOfflineVdo(mediaId);
            VdoUtils.logDebug("VdoDownloadManager", "rm entry");
        } catch (@NonNull SQLiteException | IllegalStateException e) {
            VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
        }

        // Release needs both a non-empty key set id and a license URL. Without them the offline
        // license is simply not released.
        if (keySetId != null && keySetId.length != 0 && !VdoUtils.isNullOrEmpty(licenseUrl)) {
            try {
                releaseLicense(keySetId, licenseUrl);
                VdoUtils.logDebug("VdoDownloadManager", "rm lic");
            } catch (Exception e) {
                VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Expects an object with a "dmsIds" object holding an optional number "manf" and optional
     * arrays "pos", "aud" and "vid"; a missing "dmsIds" throws JSONException. Example:
     * {"dmsIds":{"manf":7,"aud":[8,-1],"vid":[9,9]}} gives {7, 8, 9}.
     */
    public final HashSet<Long> parseDmsIds(String dlidsJson) throws JSONException {
        HashSet<Long> dmsIds = new HashSet<>();

        if (!VdoUtils.isNullOrEmpty(dlidsJson)) {
            ArrayList<Long> allIds = new ArrayList<>();
            JSONObject root = new JSONObject(dlidsJson);
            JSONObject ids = root.getJSONObject("dmsIds");
            // A missing "manf" becomes -1, which the filter below drops.
            allIds.add(ids.optLong("manf", -1));
            JSONArray ja = ids.optJSONArray("pos");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) allIds.add(ja.getLong(i));
            }
            ja = ids.optJSONArray("aud");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) allIds.add(ja.getLong(i));
            }
            ja = ids.optJSONArray("vid");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) allIds.add(ja.getLong(i));
            }

            // negative ids mark missing entries
            for (long id: allIds) {
                if (id >= 0) dmsIds.add(id);
            }
        }

        return dmsIds;
    }

    // ! Local methods

    public final void fetchAll(final Query query, final Handler handler, final QueryResultListener listener) {
        final DbAdapter dbAdapter = DbAdapter.getInstance(context);
        List<DownloadStatus> statuses;
        try {
            statuses = dbAdapter.getDownloadStatuses(query.mediaIds, query.tracks);
        } catch (@NonNull SQLiteException | IllegalStateException e) {
            VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
            statuses = new ArrayList<>();
        }

        statuses.addAll(coreManager.getFilteredDownloadStatuses(query.mediaIds, query.tracks, false));
        postResult(handler, listener, statuses);
    }

    public final void fetchCompleted(final Query query, final Handler handler, final QueryResultListener listener) {
        // Same as fetchAll but with the flag set to true, and no database rows are added.
        final List<DownloadStatus> statuses = new ArrayList<>(coreManager.getFilteredDownloadStatuses(query.mediaIds, query.tracks, true));
        postResult(handler, listener, statuses);
    }

    public final void notifyListeners(final boolean postStart, final String mediaId, final DownloadStatus status) {
        // The deletion path passes postStart=false with a null status, which dispatchEvent turns
        // into onDeleted.
        mainHandler.post(()-> dispatchEvent(postStart, mediaId, status));
    }

    public final void postResult(final Handler handler, final QueryResultListener listener, final List<DownloadStatus> statuses) {
        // Delivers the list on the Looper of the thread that started the query.
        handler.post(() -> notifyResult(listener, statuses));
    }

    public final void startRequest(DownloadRequest request, boolean secureMode) {
        // Runs first, so a bad track selection throws to the caller before any manifest or DRM
        // work starts.
        validateTracks(request);

        RenderersFactory renderersFactory = DownloadUtil.createRenderersFactory(context);
        // The cast fails with ClassCastException unless the request's options are
        // DetailedDownloadOptions.
        DetailedDownloadOptions options = (DetailedDownloadOptions) request.selections.options;
        MediaItem.DrmConfiguration.Builder drmBuilder = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID);
        drmBuilder.setLicenseUri(options.licenseUrl);
        MediaItem.DrmConfiguration drmConf = drmBuilder.build();
        // Default media URI. It is replaced below only when a manifest is built from the token.
        Uri uri = Uri.parse(options.manifestUrl);
        try {
            // If the token or manifest step fails, the crash is recorded and the manifest URL
            // parsed above stays as the media URI.
            JSONObject jo = new JSONObject(options.tokenJson);
            String token = jo.getString("token");
            Uri manifest = DashManifests.createManifest(context, options.mediaId, options.metaJson, token);
            if (manifest != null) {
                uri = manifest;
            }
        } catch (Exception e) {
            DbAdapter dbAdapter = DbAdapter.getInstance(context);
            dbAdapter.recordCrash(e, null, true);
        }

        MediaItem mediaItem = new MediaItem.Builder()
                .setMediaId(options.mediaId)
                .setUri(uri)
                .setDrmConfiguration(drmConf)
                .build();
        // secureMode is true from startDownload and false from updateDownload.
        coreManager.startDownload(mediaItem, renderersFactory, request, secureMode);
    }

    public final void deleteRecursively (File file) {
        // Children are deleted before their parent, because File.delete fails on a directory that
        // is not empty.
        if (file.isDirectory()) {
            for (File child: file.listFiles()) {
                deleteRecursively(child);
            }
        }

        boolean deleted = file.delete();
        // A failed delete is only logged, and the sweep goes on.
        if (!deleted) {
            VdoUtils.logDebug("VdoDownloadManager", "File not deleted");
        }
    }

    public final void releaseLicense(@NonNull byte[] keySetId, @NonNull String licenseServerUrl) throws DrmSession.DrmSessionException {
        final String defaultUserAgent = "VdoDownloadManager";
        final DrmSessionEventListener.EventDispatcher dispatcher = new DrmSessionEventListener.EventDispatcher();
        // Builds a Widevine helper that talks to the given license server over HTTP.
        OfflineLicenseHelper helper = OfflineLicenseHelper.newWidevineInstance(licenseServerUrl, new DefaultHttpDataSource.Factory().setUserAgent(defaultUserAgent), dispatcher);
        try {
            helper.releaseLicense(keySetId);
        } finally {
            // Frees the helper's DRM resources even when releaseLicense throws.
            helper.release();
        }
    }

    /**
     * Checks every coreManager status against every given id and removes each match. An
     * IOException from one removal is logged and the loop continues.
     */
    public final void removeCompletedById(String... mediaIds) {
        for (com.ralronia.aegis.offline.DownloadStatus ds: coreManager.getDownloadStatuses(null, null)) {
            for (String mediaId: mediaIds) {
                if (ds.mediaInfo.mediaId.equals(mediaId)) {
                    try {
                        coreManager.removeDownload(mediaId);
                    } catch (IOException e) {
                        VdoUtils.logError("VdoDownloadManager", Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    // bridge core manager operation to events

    public final void startListening() {
        // From now on statusListener relays coreManager callbacks to the EventListeners.
        coreManager.addListener(statusListener);
        listening = true;
    }

    public final void stopListening() {
        coreManager.removeListener(statusListener);
        listening = false;
    }

    /**
     * Uses pendingIds to tell a first report from a later one. The first change for an id gives
     * onStarted; later changes give onCompleted when state is 5 and onProgress otherwise.
     */
    public final DownloadTracker.DownloadListener statusListener = new DownloadTracker.DownloadListener() {
        public final Set<String> pendingIds = new HashSet<>();

        @Override
        public void onDownloadsListed(Set<String> ids)  {
            // Ids that coreManager lists up front count as already reported, so their next change
            // gives onProgress or onCompleted instead of onStarted.
            pendingIds.addAll(ids);
        }

        @Override
        public void onDownloadRemoved (DownloadStatus status) {
            for (EventListener listener: listeners) {
                listener.onDeleted(status.mediaInfo.mediaId);
            }
            // Forgetting the id means a later download with the same id is reported through
            // onStarted again.
            pendingIds.remove(status.mediaInfo.mediaId);
        }

        @Override
        public void onDownloadChanged(DownloadStatus status, Exception ex) {
            if (pendingIds.contains(status.mediaInfo.mediaId)) {
                for (EventListener listener: listeners) {
                    if (status.state == 5)
                        listener.onCompleted(status.mediaInfo.mediaId, status);
                    else
                        listener.onProgress(status.mediaInfo.mediaId, status);
                }
            }
            else {
                for (EventListener listener: listeners) {
                    listener.onStarted(status.mediaInfo.mediaId, status);
                    pendingIds.add(status.mediaInfo.mediaId);
                }
            }
        }

        @Override
        public void onDownloadError (String ignored, DownloadStatus status) {
            for (EventListener listener: listeners) {
                listener.onStatusUpdate(status.mediaInfo.mediaId, status);
            }
        }
    };

    /**
     * isStart picks onStarted, otherwise onDeleted, for every registered listener.
     */
    public final void dispatchEvent(boolean isStart, String mediaId, DownloadStatus status) {
        for (EventListener listener : listeners) {
            if (isStart) {
                listener.onStarted(mediaId, status);
            }
            else {
                listener.onDeleted(mediaId);
            }
        }
    }

    public static void notifyResult(QueryResultListener listener, List<DownloadStatus> statuses) {
        listener.onResult(statuses);
    }

    public static long[] toLongArray(Collection<Long> list) {
        // Null or empty input gives an empty array, never null.
        if (list == null || list.size() == 0) return new long[0];
        Object[] oa = list.toArray();
        long[] longs = new long[oa.length];
        for (int i = 0; i < longs.length; i++) longs[i] = (Long) oa[i];
        return longs;
    }

    /**
     * Allows one or two selected indices, with at most one of type 1 and at most one of type 2.
     * Example: types {2, 1} pass, while types {2, 2} fail with the video-track message. Types
     * other than 1 and 2 are not counted, and an index outside tracks throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void validateTracks(@NonNull DownloadRequest request) {
        int[] ti = request.selections.selectedIndices;

        if (ti.length > 2)
            throw new IllegalArgumentException("Two tracks are allowed at most");
        if (ti.length == 0)
            throw new IllegalArgumentException("No tracks found to download");

        int videoTracks = 0;
        int audioTracks = 0;
        for (int i: ti) {
            int t = request.selections.options.tracks[i].type;
            if (t == 1) audioTracks++;
            if (t == 2) videoTracks++;
        }

        if (videoTracks > 1)
            throw new IllegalArgumentException("One video track is allowed at most");

        if (audioTracks > 1)
            throw new IllegalArgumentException("One audio track is allowed at most");
    }

    /**
     * Filter for the query methods. Both fields start as null and are passed unchanged to
     * DbAdapter and coreManager.
     */
    public static final class Query {
        public String[] mediaIds = null;
        public int[] tracks = null;

        public Query() {
        }

        /**
         * A null array is accepted, but any null or empty id inside it throws. Returns this so
         * calls can be chained.
         */
        public Query setMediaIds(String... mediaIds) {
            if (mediaIds != null) {
                for (String mediaId : mediaIds) {
                    if (mediaId == null || mediaId.length() == 0)
                        throw new IllegalArgumentException("Invalid media id");
                }
            }

            this.mediaIds = mediaIds;
            return this;
        }

        public Query setTracks(int... tracks) {
            this.tracks = tracks;
            return this;
        }
    }

    /**
     * Called once per query with the combined status list, on the querying thread.
     */
    public interface QueryResultListener {
        void onResult(List<DownloadStatus> result);
    }
}
