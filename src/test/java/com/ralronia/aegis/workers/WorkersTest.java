/*
 * Drives the app's WorkManager workers directly under Robolectric against a local test server. It
 * checks that usage and crash logs survive a failed post and are cleared once a post succeeds, and
 * that a deferred media delete retries until its entry allows deletion. setUp starts the server
 * and decoders, initializes WorkManager and fetches the shared DbAdapter before each test. Each
 * test builds and runs workers through the private run helper, which returns only after the work
 * has finished, so the assertions see its final effects.
 */
package com.ralronia.aegis.workers;

import static com.ralronia.aegis.offline.OfflineTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.sync.SyncScheduler;
import com.ralronia.aegis.offline.OfflineTestSupport;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.VideoPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    /**
     * Set in setUp from OfflineTestSupport.initWorkManager; run reads its configuration and task
     * executor to build each worker.
     */
    private WorkManagerImpl workManager;
    /**
     * Singleton adapter for the app context; tests seed usage, crash and deletion rows through it
     * and read them back after each worker run.
     */
    private DbAdapter db;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.addDecoders();
        workManager = OfflineTestSupport.initWorkManager();
        db = DbAdapter.getInstance(context());
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the shared offline state through OfflineTestSupport.reset; JUnit runs this after
        // every test, even one whose assertion failed.
        OfflineTestSupport.reset();
    }

    /** Runs a worker as WorkManager does: made by the configured factory, with its parameters. */
    private ListenableWorker.Result run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        Configuration config = workManager.getConfiguration();
        // Parameters carry a fresh random id, the given input, no tags, default runtime extras,
        // and zero for run attempt count and generation; the two trailing nulls leave the progress
        // and foreground updaters unset.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, config.getExecutor(), workManager.getWorkTaskExecutor(),
                config.getWorkerFactory(), null, null);
        // createWorkerWithDefaultFallback asks the configured factory first and falls back to
        // constructing the class by name; get() blocks until startWork's future completes, so the
        // caller receives the final Result.
        return config.getWorkerFactory().createWorkerWithDefaultFallback(context(), worker.getName(), params).startWork().get();
    }

    @Test
    public void usageLogIsScheduledPostedAndClearedOnlyAfterTheServerTookIt() throws Exception {
        // Obtaining the scheduler is expected to enqueue both periodic syncers, so the first entry
        // under each unique work name must be ENQUEUED.
        SyncScheduler.getInstance(context());
        for (String name : new String[] {"ApiUsageDataSyncer", "CrashLogSyncer"}) {
            List<WorkInfo> scheduled = workManager.getWorkInfosForUniqueWork(name).get();
            assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(0).getState());
        }
        // Two increments of the same function and class collapse into one row with a count of 2:
        // one usage row remains after the failed post, and the posted fns map holds 2.
        db.incrementUsage("startDownload", "com.ralronia.aegis.offline.VdoDownloadManager");
        db.incrementUsage("startDownload", "com.ralronia.aegis.offline.VdoDownloadManager");

        // With the next log post answered by 500, the worker still reports success but keeps the
        // row, so a failed upload loses no data.
        VideoPlatformServer.failNextLogPost(500);
        assertEquals(ListenableWorker.Result.success(), run(ApiUsageDataSyncer.class, Data.EMPTY));
        assertEquals(1, db.getUsageLogs().size()); // kept for the next run

        assertEquals(ListenableWorker.Result.success(), run(ApiUsageDataSyncer.class, Data.EMPTY));
        // Entry 1 is the second recorded post, the successful retry; the failed attempt is entry
        // 0. The fns key is the class name, a dot, then the function name.
        JSONObject posted = new JSONObject(VideoPlatformServer.usageLogs.get(1).body);
        assertEquals(2, posted.getJSONObject("fns").getInt("com.ralronia.aegis.offline.VdoDownloadManager.startDownload"));
        assertEquals(context().getPackageName(), posted.getString("package_name"));
        assertEquals(0, db.getUsageLogs().size());
    }

    @Test
    public void crashLogIsPostedAndClearedOnlyAfterTheServerTookIt() throws Exception {
        // Records one crash marked handled (the true argument, read back as is_handled), with its
        // extra data stored as a JSON string.
        db.writeCrashLog(new IllegalStateException("test crash"), "{\"k\":1}", true);

        VideoPlatformServer.failNextLogPost(500);
        assertEquals(ListenableWorker.Result.success(), run(CrashLogSyncer.class, Data.EMPTY));
        assertEquals(1, db.getCrashLogs().size());

        assertEquals(ListenableWorker.Result.success(), run(CrashLogSyncer.class, Data.EMPTY));
        // The crash post body is a JSON array of crashes; entry 1 of crashLogs is the retry that
        // followed the failed attempt.
        JSONObject crash = new JSONArray(VideoPlatformServer.crashLogs.get(1).body).getJSONObject(0);
        assertTrue(crash.getString("stack_trace").contains("test crash"));
        assertEquals("{\"k\":1}", crash.getString("crash_data"));
        assertTrue(crash.getBoolean("is_handled"));
        assertEquals(0, db.getCrashLogs().size());
    }

    @Test
    public void deferredDeleteWaitsWhileTheMediaMayNotBeDeletedThenRemovesIt() throws Exception {
        OfflineTestSupport.Events events = new OfflineTestSupport.Events();
        // Completes an offline download of v1 so that the worker has media to delete.
        OfflineTestSupport.downloadClip(VdoDownloadManager.getInstance(context()), events);
        Data input = new Data.Builder().putString("media_id", "v1").build();

        // An entry with canDelete false stands for media in use, so the worker answers retry and
        // leaves the download in place.
        db.insertDeletionEntry("v1", false); // playing
        assertEquals(ListenableWorker.Result.retry(), run(DeleteOfflineMediaWorker.class, input));

        db.setCanDelete("v1", true);
        assertEquals(ListenableWorker.Result.success(), run(DeleteOfflineMediaWorker.class, input));
        // The deletion completes asynchronously, so the test idles until onDeleted v1 is reported
        // before checking the notifier.
        TestServer.idleUntil(() -> events.has("onDeleted v1"));
        assertNull(DownloadUtil.getDownloadNotifier(context()).getDownload("v1"));
        // After removal the entry no longer reports canDelete, so v1 is not left marked as
        // deletable.
        assertTrue(!db.canDelete("v1"));
    }
}
