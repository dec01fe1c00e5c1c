/*
 * Tests VdoDownloadManager's queries, removal and licence checks on a clip that
 * OfflineTestSupport.downloadClip downloads before each test. The events field records listener
 * callbacks such as "onDeleted v1". Queries are asynchronous: query() passes a callback that
 * stores the list, then waits with TestServer.idleUntil until it arrives. Some tests write
 * Download entries straight into the Media3 DefaultDownloadIndex to cover data the manager did not
 * create.
 */
package com.ralronia.aegis.offline;

import static com.ralronia.aegis.offline.OfflineTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.model.DownloadInfo;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.media.MediaInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueryDeleteTest {

    private final OfflineTestSupport.Events events = new OfflineTestSupport.Events();
    private VdoDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.addDecoders();
        OfflineTestSupport.initWorkManager();
        manager = VdoDownloadManager.getInstance(context());
        OfflineTestSupport.downloadClip(manager, events);
    }

    @After
    public void tearDown() throws Exception {
        OfflineTestSupport.reset();
    }

    private List<DownloadStatus> queryAll(VdoDownloadManager.Query query) {
        return query(query, false);
    }

    private List<DownloadStatus> query(VdoDownloadManager.Query query, boolean completed) {
        // A one-element array lets the lambda hand back the list, since a captured local must be
        // effectively final.
        Object[] result = new Object[1];
        if (completed) manager.queryCompletedDownloads(query, statuses -> result[0] = statuses);
        else manager.queryAllDownloads(query, statuses -> result[0] = statuses);
        TestServer.idleUntil(() -> result[0] != null);
        return (List<DownloadStatus>) result[0];
    }

    @Test
    public void downloadsQueriedByIdAndStateThenDeletedWithTheirMedia() throws Exception {
        // The id filter matches the clip for v1 and finds nothing for v2.
        assertEquals(1, queryAll(new VdoDownloadManager.Query().setMediaIds("v1")).size());
        assertEquals(0, queryAll(new VdoDownloadManager.Query().setMediaIds("v2")).size());
        // setTracks(5) matches the clip and setTracks(3, 4) does not; combined with the id filter
        // it still finds the clip.
        assertEquals(1, queryAll(new VdoDownloadManager.Query().setTracks(5)).size());
        assertEquals(0, queryAll(new VdoDownloadManager.Query().setTracks(3, 4)).size());
        DownloadStatus status = queryAll(new VdoDownloadManager.Query().setMediaIds("v1").setTracks(5)).get(0);
        assertEquals("Test clip", status.mediaInfo.title);
        // The poster file is kept so its deletion can be checked after removal.
        File poster = new File(status.posterPath);
        assertTrue(poster.exists());
        // "completed" downloads are the ones saved offline (updateDownload), which this one is not
        assertEquals(0, query(new VdoDownloadManager.Query(), true).size());

        // Removal is asynchronous, so the test waits for the onDeleted event for v1.
        manager.removeDownloads("v1");
        TestServer.idleUntil(() -> events.has("onDeleted v1"));

        assertEquals(0, queryAll(new VdoDownloadManager.Query().setMediaIds("v1")).size());
        assertEquals(null, DownloadUtil.getDownloadNotifier(context()).getDownload("v1"));
        // Cache space of 0 means the media bytes were removed along with the index entry.
        assertEquals(0, DownloadUtil.getDownloadCache(context()).getCacheSpace());
        assertFalse(poster.exists());
    }

    @Test
    public void licenceExpiryOfMissingClearAndDrmDownloads() throws Exception {
        // A status for media "gone", which is absent from the download index, reports its licence
        // as expired.
        assertTrue(new DownloadStatus(new MediaInfo(2, "gone", null, null, 0), null, 5, 0, null, 0, 0, 0, 0, 100, null, false,
                null, null).isLicenseExpired(context()));
        assertFalse(queryAll(new VdoDownloadManager.Query().setMediaIds("v1")).get(0).isLicenseExpired(context()));

        // a DRM download with its offline keys, as a licence would have left it
        DownloadRequest request = new DownloadRequest.Builder("drm1", Uri.parse("https://media.videoplatform.example/v/drm1/dash/manifest.mpd"))
                .setKeySetId(new byte[] {1, 2, 3}).setData("{\"securityLevel\":\"L1\"}".getBytes(StandardCharsets.UTF_8)).build();
        new DefaultDownloadIndex(DownloadUtil.getDatabaseProvider(context())).putDownload(
                new Download(request, Download.STATE_COMPLETED, 0, 0, 100, 0, 0));
        DbAdapter db = DbAdapter.getInstance(context());
        // The log count is taken before the check, so the entry it adds is found at this index.
        int crashes = db.getCrashLogs().size();

        DownloadStatus drm = DownloadStatus.fromDownload(DownloadUtil.getDownloadNotifier(context()).getDownload("drm1"));
        // no Widevine: the L1 and the L3 query both fail, which is recorded and reported as not expired
        assertFalse(drm.isLicenseExpired(context()));
        // No thread with that name may outlive the check.
        assertEquals(0, OfflineTestSupport.runningThreads("ExoPlayer:OfflineLicenseHelper")); // each check's helper is released
        TestServer.idleUntil(() -> db.getCrashLogs().size() > crashes);
        // The first new log's local path names L3, the level tried after L1 failed.
        assertTrue(((DownloadInfo) db.getCrashLogs().get(crashes)).getLocalPath().contains("L3"));
    }

    @Test
    public void aDownloadWhoseDataNamesNoFolderIsRemovedBesideTheOpenDownloadCache() throws Exception {
        // Data of "{}" names no localStorageFolder, and removal must still finish with onDeleted.
        DownloadRequest request = new DownloadRequest.Builder("v0", Uri.parse("https://media.videoplatform.example/v/v0/clip.mp4"))
                .setData("{}".getBytes(StandardCharsets.UTF_8)).build();
        DefaultDownloadIndex index = new DefaultDownloadIndex(DownloadUtil.getDatabaseProvider(context()));
        index.putDownload(new Download(request, Download.STATE_COMPLETED, 0, 0, 100, 0, 0));

        DownloadUtil.getDownloadNotifier(context()).removeDownload("v0");
        TestServer.idleUntil(() -> events.has("onDeleted v0"));
    }

    @Test
    public void aFractionalDurationIsReadInWholeSeconds() throws Exception {
        // A duration of 125.6 s inside dss.meta must read as 125000 ms, so the fraction is dropped
        // before converting to milliseconds.
        String meta = new JSONObject().put("duration", 125.6).toString();
        String data = new JSONObject().put("dlspec", new JSONObject().put("dss.meta", meta).toString()).toString();
        DownloadRequest request = new DownloadRequest.Builder("v0", Uri.parse("https://media.videoplatform.example/v/v0/clip.mp4"))
                .setData(data.getBytes(StandardCharsets.UTF_8)).build();

        assertEquals(125000, DownloadStatus.fromDownload(new Download(request, Download.STATE_COMPLETED, 0, 0, 100, 0, 0)).mediaInfo.duration);
    }
}
