/*
 * Tests the analytics sessions sent to the video platform stub: a streaming session made by
 * SessionRegistry and a download session made by DownloadSessionManager. Each session opens with
 * one PUT whose JSON body is checked, then sends PATCH bodies holding JSON arrays of operations
 * with a path. The stub records these in VideoPlatformServer.sessions and patches, which the tests
 * read after waiting with TestServer.idleUntil. The download test also shows that the session id
 * is kept in DbAdapter and reused by a new manager.
 */
package com.ralronia.aegis.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.download2.DownloadServiceSpec;
import com.ralronia.aegis.offline.DownloadStatus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.VideoPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Base64 without line breaks of a JSON object naming video v1; the registry is later asked for
     * the session of "v1".
     */
    private final String playbackInfo = Base64.encodeToString("{\"videoId\":\"v1\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Clearing the singleton fields makes getInstance build fresh ones, so sessions from an
        // earlier test are not found.
        SessionRegistry.instance = null;
        DownloadSessionManager.instance = null;
    }

    /**
     * Joins all PATCH bodies received so far; tests search the joined text because an event may
     * land in any batch.
     */
    private static String patchesText() {
        StringBuilder all = new StringBuilder();
        for (VideoPlatformServer.Received patch : VideoPlatformServer.patches) {
            all.append(patch.body);
        }
        return all.toString();
    }

    @Test
    public void streamingSessionIsOpenedPatchedAndClosedWithAFinalFlush() throws Exception {
        SessionRegistry registry = SessionRegistry.getInstance();
        // The session is registered at once, so getSession finds it before its PUT has completed.
        AnalyticsSink session = registry.createSession(context, null, "otp-1", playbackInfo, "player-1", false, false);
        assertSame(session, registry.getSession("v1", false));

        // sessions.get(0) is read only once isOpen is true, that is, after the PUT.
        TestServer.idleUntil(() -> session.isOpen());
        VideoPlatformServer.Received put = VideoPlatformServer.sessions.get(0);
        JSONObject payload = new JSONObject(put.body);
        assertEquals(playbackInfo, payload.getString("playbackInfo"));
        assertEquals("otp-1", payload.getString("otp"));
        assertEquals("streaming", payload.getString("sourceType"));
        assertEquals("player-1", payload.getString("theme"));
        assertEquals("android:" + context.getPackageName(), payload.getString("appId"));
        assertEquals(SessionUtils.getViewerId(context), payload.getString("viewerId"));
        assertEquals(put.sessionId, session.sessionId);
        // A streaming session sends no Session-Type header, unlike the download session below.
        assertNull(put.headers.getFirst("Session-Type"));

        session.addEventWithPayload("loaded", "{\"ms\":12}");
        // The 200 in this state must later show up in a patch as "bitrate":200.
        session.addBeat(AnalyticsSink.buildState(session.getIndex(), 3, 2, 1, 3, 3, 100, false, false,
                640, 360, true, true, true, "360p", 200, "en").toString());
        session.addEvent(5001, "playbackError", null);
        // The wait ends when playbackError appears in any patch body.
        TestServer.idleUntil(() -> patchesText().contains("playbackError"));
        List<String> paths = new ArrayList<>();
        for (VideoPlatformServer.Received patch : VideoPlatformServer.patches) {
            // Every patch carries the session id that was given in the PUT.
            assertEquals(session.sessionId, patch.sessionId);
            JSONArray ops = new JSONArray(patch.body);
            for (int i = 0; i < ops.length(); i++) paths.add(ops.getJSONObject(i).getString("path"));
        }
        // In JSON Patch, a path ending in "/-" appends to the end of that array.
        assertTrue(paths.toString(), paths.containsAll(Arrays.asList("/events/-", "/beats/-", "/mutedError/-")));
        assertTrue(patchesText().contains("loaded") && patchesText().contains("\"bitrate\":200"));

        session.addEventWithPayload("stopped", null);
        // Release flushes the stopped event and forgets the session, so getSession returns null.
        registry.releaseSession(session);
        TestServer.idleUntil(() -> patchesText().contains("stopped"));
        assertNull(registry.getSession("v1", false));
    }

    @Test
    public void aFailedPostDropsItsBatchAndLaterEventsAreStillSent() {
        // The stub fails the next update POST with 500 but still records it, so patches reaches 1
        // for the failed batch.
        VideoPlatformServer.failNextUpdatePost(500);
        AnalyticsSink session = SessionRegistry.getInstance().createSession(context, null, "otp-1", playbackInfo, "p", false, false);
        session.addEventWithPayload("first", null);
        TestServer.idleUntil(() -> VideoPlatformServer.patches.size() == 1);

        session.addEventWithPayload("second", null);
        TestServer.idleUntil(() -> VideoPlatformServer.patches.size() == 2);
        assertTrue(VideoPlatformServer.patches.get(1).body.contains("second"));
        // The batch holding first is not resent with the next one.
        assertFalse(VideoPlatformServer.patches.get(1).body.contains("first"));
        SessionRegistry.getInstance().releaseSession(session);
    }

    /**
     * The request data carries a dlspec and the folder "/dl". The spec's token is JSON holding
     * playbackInfo and otp-d, which the PUT reports as otp. Only failed downloads get a failure
     * reason of 1.
     */
    private Download download(int state) throws Exception {
        String token = new JSONObject().put("playbackInfo", playbackInfo).put("token", "otp-d").toString();
        DownloadServiceSpec spec = new DownloadServiceSpec.Builder("v1", "/dl/v1", "dash", "{\"duration\":6}",
                "https://media.videoplatform.example/v/v1/dash/manifest.mpd", "lic", null, token, "{}").build();
        byte[] data = new JSONObject().put("dlspec", spec.toJson()).put("localStorageFolder", "/dl").toString()
                .getBytes(StandardCharsets.UTF_8);
        DownloadRequest request = new DownloadRequest.Builder("v1", Uri.parse("https://media.videoplatform.example/v/v1/dash/manifest.mpd"))
                .setData(data).build();
        return new Download(request, state, 1, 2, 1000, 0, state == Download.STATE_FAILED ? 1 : 0);
    }

    @Test
    public void downloadSessionIsOpenedOnceStoredAndClosedOnRemoval() throws Exception {
        // Removing any stored id for v1 forces this first part to open a new session.
        DbAdapter.getInstance(context).deleteSession("v1");
        // The meta result recorded here, status 404, is expected to show up in the patches as
        // metaFailed.
        DownloadSessionManager.getInstance().addMeta(404, "https://meta.videoplatform.example/api/meta/v1", false);
        DownloadSessionManager.getInstance().onDownloadChanged(context, download(Download.STATE_DOWNLOADING), "downloadChanged", null);
        DownloadStatus failed = DownloadStatus.fromDownload(download(Download.STATE_FAILED));
        DownloadSessionManager.getInstance().onDownloadStatusChanged(context, failed, "downloadError",
                DownloadServiceSpec.fromDownload(download(Download.STATE_FAILED), context), null, "/dl");

        TestServer.idleUntil(() -> patchesText().contains("downloadError"));
        VideoPlatformServer.Received put = VideoPlatformServer.sessions.get(0);
        // Download sessions set Session-Type to download and report sourceType offline.
        assertEquals("download", put.headers.getFirst("Session-Type"));
        JSONObject payload = new JSONObject(put.body);
        assertEquals("otp-d", payload.getString("otp"));
        assertEquals("offline", payload.getString("sourceType"));
        String ops = patchesText();
        assertTrue(ops, ops.contains("downloadChanged") && ops.contains("metaFailed"));
        assertEquals(put.sessionId, VideoPlatformServer.patches.get(0).sessionId);
        // The id reaches DbAdapter asynchronously, so the test waits for it.
        TestServer.idleUntil(() -> put.sessionId.equals(DbAdapter.getInstance(context).getSessionId("v1")));

        // a later process reuses the stored session id, and a removal flushes, closes and forgets it
        DownloadSessionManager.instance = null;
        VideoPlatformServer.clear();
        DownloadSessionManager.getInstance().onDownloadChanged(context, download(Download.STATE_COMPLETED), "downloadChanged", null);
        TestServer.idleUntil(() -> patchesText().contains("downloadChanged"));
        // No new PUT means the stored id was reused, and the patch below carries it.
        assertTrue(VideoPlatformServer.sessions.isEmpty());
        assertEquals(put.sessionId, VideoPlatformServer.patches.get(0).sessionId);
        DownloadSessionManager.getInstance().onDownloadChanged(context, download(Download.STATE_REMOVING), "downloadRemoved", null);
        TestServer.idleUntil(() -> patchesText().contains("downloadRemoved"));
        // After removal, no session id is left stored for v1.
        assertNull(DbAdapter.getInstance(context).getSessionId("v1"));
    }
}
