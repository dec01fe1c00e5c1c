/*
 * Drives VdoDownloadManager against the stub video server under Robolectric. Each test starts the
 * server and its decoders, installs a WorkManager that runs work at once, begins on an unvalidated
 * network, and afterwards ends the download service and drops the SDK singletons. The first test
 * fetches a clear video's options, saves a download of one video and one audio track, pauses and
 * resumes it through the download service, and lets it finish once the network is validated. The
 * second checks the two option errors and a download whose manifest was given Widevine protection.
 * Events are read back from OfflineTestSupport.Events, whose names and statuses lists grow
 * together, so an index in one matches the other.
 */
package com.ralronia.aegis.offline;

import static com.ralronia.aegis.offline.OfflineTestSupport.context;
import static com.ralronia.aegis.offline.OfflineTestSupport.fetchOptions;
import static com.ralronia.aegis.offline.OfflineTestSupport.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.download2.DetailedDownloadOptions;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.core.download.DownloadUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.VideoPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class VdoDownloadManagerTest {

    /**
     * JUnit builds a new test object for each test, so each test starts with an empty recorder.
     */
    private final OfflineTestSupport.Events events = new OfflineTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        TestServer.addDecoders();
        OfflineTestSupport.initWorkManager();
        // Starting unvalidated keeps media3 from fetching anything, so the first test can pause
        // and resume a queued download before any bytes move.
        OfflineTestSupport.setNetwork(false);
    }

    @After
    public void tearDown() throws Exception {
        // Without this, the next test's fresh Robolectric application would meet singletons, a
        // created service and quitting threads left over from this one.
        OfflineTestSupport.reset();
    }

    /**
     * Returns the position of the first track of the given type, or -1 when there is none;
     * DownloadSelections takes these positions, and the first test stores type 2 as video and type
     * 1 as audio.
     */
    private static int indexOf(DownloadOptions options, int type) {
        for (int i = 0; i < options.tracks.length; i++) {
            if (options.tracks[i].type == type) return i;
        }
        return -1;
    }

    /**
     * An onDeleted event records a null status, which maps to -1 here; the list must not be empty,
     * so callers poll this only once some event is sure to have been recorded.
     */
    private int lastState() {
        DownloadStatus status = events.statuses.get(events.statuses.size() - 1);
        return status == null ? -1 : status.state;
    }

    @Test
    public void optionsOfAClearVideoAndItsSavedDownloadPausedResumedAndCompleted() throws Exception {
        // Helper threads may already be alive from earlier work in the same JVM, so the count
        // after the fetch is compared with this baseline rather than with zero.
        int helpers = OfflineTestSupport.runningThreads("ExoPlayer:DownloadHelper");
        DownloadOptions options = (DownloadOptions) fetchOptions("v1");
        assertEquals(helpers, OfflineTestSupport.runningThreads("ExoPlayer:DownloadHelper")); // the options' helper is released

        assertEquals("v1", options.mediaId);
        assertEquals("Test clip", options.mediaInfo.title);
        int video = indexOf(options, 2), audio = indexOf(options, 1);
        assertTrue(video >= 0 && audio >= 0);

        VdoDownloadManager manager = VdoDownloadManager.getInstance(context());
        manager.addListener(events);
        manager.updateDownload(new DownloadRequest.Builder(new DownloadSelections(options, new int[] {video, audio})).build());
        // Robolectric only queues the service intent the SDK sends, so runService has to deliver
        // it before the manager's events can follow.
        TestServer.idleUntil(() -> shadowOf(context()).peekNextStartedService() != null);
        runService();
        TestServer.idleUntil(() -> events.has("onQueued v1"));
        // Pause and resume each send another intent to the service, so runService follows each
        // one; otherwise the wait would be on a state the service was never told about.
        manager.pauseDownload("v1");
        runService();
        TestServer.idleUntil(() -> lastState() == 4);
        manager.resumeDownload("v1");
        runService();
        TestServer.idleUntil(() -> lastState() == 2);
        OfflineTestSupport.setNetwork(true); // the queued download waits for a network
        TestServer.idleUntil(() -> events.has("onCompleted v1"));

        assertTrue(events.has("onChanged v1"));
        // The status stored at the same index as the onCompleted name is the one reported with
        // completion.
        DownloadStatus done = events.statuses.get(events.names.indexOf("onCompleted v1"));
        assertEquals(100, done.percent);
        assertTrue(done.saved);
        assertTrue(DownloadUtil.getDownloadCache(context()).getCacheSpace() > 0);
        // The request list serves as the failure message, so a failing run shows which media paths
        // were actually fetched.
        assertTrue(VideoPlatformServer.mediaRequests.toString(), VideoPlatformServer.mediaRequests.contains("/v/v1/dash/stream2.mp4"));
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Download completed".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void drmVideoWithoutWidevineHasNoOptionsAndASecureDownloadOfDrmMediaFailsOnItsLicence() throws Exception {
        // Both failures come back through onOptionsNotReceived, so fetchOptions returns an
        // ErrorDescription rather than options.
        assertEquals(1222, ((ErrorDescription) fetchOptions("drm1")).getCode());
        assertEquals(5127, ((ErrorDescription) fetchOptions("nosuchvideo")).getCode());

        // the clear clip's options, its manifest carrying Widevine data as a DRM video's does
        DetailedDownloadOptions clear = (DetailedDownloadOptions) fetchOptions("v1");
        // Only the meta JSON is changed. Its dash entry gets a widevine drm scheme, the MPD
        // element gets the cenc namespace, and a ContentProtection element holding a PSSH box is
        // placed after every AdaptationSet opening tag.
        JSONObject meta = new JSONObject(clear.metaJson);
        JSONObject dash = meta.getJSONObject("dash").put("drm", new JSONObject().put("scheme", "widevine"));
        // NO_WRAP keeps the Base64 text on one line inside the XML element.
        String pssh = Base64.encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, new byte[] {1, 2, 3}), Base64.NO_WRAP);
        dash.put("manifest", dash.getString("manifest").replace("<MPD ", "<MPD xmlns:cenc=\"urn:mpeg:cenc:2013\" ")
                .replaceAll("(<AdaptationSet[^>]*>)", "$1<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c6-27dcd51d21ed\">"
                        + "<cenc:pssh>" + pssh + "</cenc:pssh></ContentProtection>"));
        // Every other field is copied from the clear options, so the Widevine data in the meta is
        // the only difference from a download that succeeds.
        DetailedDownloadOptions options = new DetailedDownloadOptions(clear.mediaId, clear.mediaInfo, clear.tracks, meta.toString(),
                clear.manifestUrl, clear.posterUrl, clear.licenseUrl, clear.fallbackServers, clear.tokenJson, clear.codecs,
                clear.captions, clear.customPlayerId);
        VdoDownloadManager manager = VdoDownloadManager.getInstance(context());
        manager.addListener(events);
        manager.startDownload(new DownloadRequest.Builder(new DownloadSelections(options, new int[] {0, 2})).build());
        // onStatusUpdate is recorded under the name onFailed, so this waits for the first status
        // update.
        TestServer.idleUntil(() -> events.has("onFailed v1"));

        DownloadStatus failed = events.statuses.get(events.names.indexOf("onFailed v1"));
        assertEquals(6, failed.state);
        assertEquals(1060, failed.errorCode); // no Widevine session: LicenseDownloader's DRM error
        assertNull(shadowOf(context()).peekNextStartedService()); // nothing was handed to the download service
        assertEquals(0, OfflineTestSupport.runningThreads("ExoPlayer:OfflineLicenseHelper")); // the failed licence's helper is released
    }
}
