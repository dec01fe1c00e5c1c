package com.ralronia.aegis.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import androidx.media3.exoplayer.offline.DownloadService;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.sync.SyncScheduler;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * What the offline tests share: the app's options fetch, the download service run as Android
 * starts it, a listener that records the events, and fresh SDK singletons for each test (each
 * Robolectric test has its own application and files).
 */
public final class OfflineTestSupport {

    /**
     * Built once from the first intent and reused, so later commands reach the same service
     * instance, as on a device.
     */
    private static ServiceController<VdoDownloadService> service;
    /**
     * Each start command gets a new id, rising across calls, as Android gives them.
     */
    private static int startId;

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A WorkManager that runs work at once on the calling thread, as work-testing's init helper makes. */
    public static WorkManagerImpl initWorkManager() {
        // its scheduler runs work only in the process it counts as the app's own, and delayed work
        // once the main looper's clock has passed the delay
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run)
                .setDefaultProcessName(Application.getProcessName()).setClock(SystemClock::uptimeMillis).build();
        // The task executor wraps the same inline runner, so background work also runs on the
        // calling thread.
        WorkManagerImpl workManager = WorkManagerImplExtKt.createTestWorkManager(context(), config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()));
        // Makes WorkManager.getInstance hand this instance to the SDK.
        WorkManagerImpl.setDelegate(workManager);
        return workManager;
    }

    /** An internet connection, validated or not yet: media3's downloads wait for a validated one. */
    public static void setNetwork(boolean validated) {
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Every registered callback is then told of the new capabilities, so anything waiting on
        // the network checks again.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
    }

    /** Download options of a video by otp and playbackInfo, as an app asks for them. */
    public static Object fetchOptions(String videoId) throws Exception {
        // Holds either the DownloadOptions or the ErrorDescription, whichever callback runs;
        // callers cast to the one they expect.
        Object[] result = new Object[1];
        // The otp is the video id with "-otp" appended, and the playbackInfo is the encoded video
        // id.
        new OptionsDownloader(context()).fetchWithPlaybackInfo(videoId + "-otp", VdoUtils.encodeVideoId(videoId), null,
                new OptionsDownloader.Callback() {
                    @Override
                    public void onOptionsReceived(DownloadOptions options) {
                        result[0] = options;
                    }

                    @Override
                    public void onOptionsNotReceived(ErrorDescription error) {
                        result[0] = error;
                    }
                });
        TestServer.idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** The clip's download as an app starts it (first video and the audio track), run to its end on a validated network. */
    public static void downloadClip(VdoDownloadManager manager, Events events) throws Exception {
        DownloadOptions options = (DownloadOptions) fetchOptions("v1");
        setNetwork(true);
        manager.addListener(events);
        // Selections {0, 2} are indexes into the options' tracks.
        manager.startDownload(new DownloadRequest.Builder(new DownloadSelections(options, new int[] {0, 2})).build());
        // startDownload sends its intent asynchronously, so wait for it before running the
        // service.
        TestServer.idleUntil(() -> shadowOf(context()).peekNextStartedService() != null);
        runService();
        TestServer.idleUntil(() -> events.has("onCompleted v1"));
    }

    /** Hands the intents the SDK sent to VdoDownloadService to the service, as Android would. */
    public static void runService() {
        Intent intent;
        // Loops until no start is pending, so intents sent while earlier ones ran are handled too.
        while ((intent = shadowOf(context()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(VdoDownloadService.class, intent).create();
            // Flags of 0 mean a normal start, not a redelivery.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Threads of that name still running; one that is quitting is given a moment to end. */
    public static int runningThreads(String name) throws InterruptedException {
        int running = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A matching thread gets up to 500 ms to end before it is counted.
            if (name.equals(thread.getName())) thread.join(500);
            if (name.equals(thread.getName()) && thread.isAlive()) running++;
        }
        return running;
    }

    /** Ends the service and drops the SDK's singletons, which would otherwise hold the last test's files. */
    public static void reset() throws Exception {
        // The service goes first, since it uses the download manager released below.
        if (service != null) service.destroy();
        service = null;
        // Released before the fields are nulled, so their files and threads close rather than
        // being left open.
        if (DownloadUtil.downloadManager != null) DownloadUtil.downloadManager.release();
        if (DownloadUtil.downloadCache != null) DownloadUtil.downloadCache.release();
        if (DownloadUtil.mediaCache != null) DownloadUtil.mediaCache.release();
        DownloadUtil.downloadManager = null;
        DownloadUtil.downloadNotifier = null;
        DownloadUtil.downloadCache = null;
        DownloadUtil.mediaCache = null;
        DownloadUtil.databaseProvider = null;
        DownloadUtil.downloadFolder = null;
        DownloadUtil.notificationHelper = null;
        if (VdoDownloadManager.instance != null) {
            // The manager's worker and delete threads would otherwise keep running into the next
            // test.
            VdoDownloadManager.instance.workerThread.quit();
            VdoDownloadManager.instance.deleteThread.quit();
        }
        VdoDownloadManager.instance = null;
        DbAdapter.instance = null;
        SyncScheduler.instance = null;
        // media3 keeps a static helper per service class. Emptying it makes the next test's
        // service build one around the new download manager, not the released one.
        Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
    }

    /** Records the events of VdoDownloadManager under the names the Flutter plugin sends them. */
    public static final class Events implements VdoDownloadManager.EventListener {
        /**
         * names and statuses are parallel: the status for names.get(i) is statuses.get(i), and it
         * is null for a deletion.
         */
        final List<String> names = new ArrayList<>();
        final List<DownloadStatus> statuses = new ArrayList<>();

        private void add(String name, String mediaId, DownloadStatus status) {
            names.add(name + " " + mediaId);
            statuses.add(status);
        }

        public boolean has(String event) {
            return names.contains(event);
        }

        @Override
        public void onStarted(String mediaId, DownloadStatus status) {
            // onStarted is recorded as onQueued and onStatusUpdate as onFailed, the plugin's
            // names.
            add("onQueued", mediaId, status);
        }

        @Override
        public void onProgress(String mediaId, DownloadStatus status) {
            add("onChanged", mediaId, status);
        }

        @Override
        public void onCompleted(String mediaId, DownloadStatus status) {
            add("onCompleted", mediaId, status);
        }

        @Override
        public void onStatusUpdate(String mediaId, DownloadStatus status) {
            add("onFailed", mediaId, status);
        }

        @Override
        public void onDeleted(String mediaId) {
            add("onDeleted", mediaId, null);
        }
    }

    private OfflineTestSupport() {
    }
}
