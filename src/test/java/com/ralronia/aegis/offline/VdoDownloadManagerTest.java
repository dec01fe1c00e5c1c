package com.ralronia.aegis.offline;

import static com.ralronia.aegis.offline.OfflineTestSupport.context;
import static com.ralronia.aegis.offline.OfflineTestSupport.fetchOptions;
import static com.ralronia.aegis.offline.OfflineTestSupport.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.download.DownloadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.VideoPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class VdoDownloadManagerTest {

    private final OfflineTestSupport.Events events = new OfflineTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.addDecoders();
        OfflineTestSupport.initWorkManager();
        OfflineTestSupport.setNetwork(false);
    }

    @After
    public void tearDown() throws Exception {
        OfflineTestSupport.reset();
    }

    private static int indexOf(DownloadOptions options, int type) {
        for (int i = 0; i < options.tracks.length; i++) {
            if (options.tracks[i].type == type) return i;
        }
        return -1;
    }

    private int lastState() {
        DownloadStatus status = events.statuses.get(events.statuses.size() - 1);
        return status == null ? -1 : status.state;
    }

    @Test
    public void optionsOfAClearVideoAndItsSavedDownloadPausedResumedAndCompleted() throws Exception {
        DownloadOptions options = (DownloadOptions) fetchOptions("v1");

        assertEquals("v1", options.mediaId);
        assertEquals("Test clip", options.mediaInfo.title);
        int video = indexOf(options, 2), audio = indexOf(options, 1);
        assertTrue(video >= 0 && audio >= 0);

        VdoDownloadManager manager = VdoDownloadManager.getInstance(context());
        manager.addListener(events);
        manager.updateDownload(new DownloadRequest.Builder(new DownloadSelections(options, new int[] {video, audio})).build());
        TestServer.idleUntil(() -> shadowOf(context()).peekNextStartedService() != null);
        runService();
        TestServer.idleUntil(() -> events.has("onQueued v1"));
        manager.pauseDownload("v1");
        runService();
        TestServer.idleUntil(() -> lastState() == 4);
        manager.resumeDownload("v1");
        runService();
        TestServer.idleUntil(() -> lastState() == 2);
        OfflineTestSupport.setNetwork(true); // the queued download waits for a network
        TestServer.idleUntil(() -> events.has("onCompleted v1"));

        assertTrue(events.has("onQueued v1"));
        assertTrue(events.has("onChanged v1"));
        DownloadStatus done = events.statuses.get(events.names.indexOf("onCompleted v1"));
        assertEquals(100, done.percent);
        assertTrue(done.saved);
        assertTrue(DownloadUtil.getDownloadCache(context()).getCacheSpace() > 0);
        assertTrue(VideoPlatformServer.mediaRequests.toString(), VideoPlatformServer.mediaRequests.contains("/v/v1/dash/stream2.mp4"));
    }
}
