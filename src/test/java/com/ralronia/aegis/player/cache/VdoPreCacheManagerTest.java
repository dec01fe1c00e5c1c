/*
 * Checks precaching into the SDK's media SimpleCache against the stub server. VdoPreCacheManager,
 * or a VideoPreloadWorker request enqueued on WorkManager, fetches meta, poster and DASH segments.
 * The tests judge the result by the bytes held in the cache and by the paths that
 * VideoPlatformServer.mediaRequests records. One test plays the precached video and expects no
 * segment fetch; the others check the size limit, a request run without the worker's shared state,
 * a manifest URL with a query and a manifest that cannot be fetched.
 */
package com.ralronia.aegis.player.cache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.dash.DashManifests;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.playback.PlayerSession;
import com.ralronia.aegis.player.internal.cache.VideoPreloadWorker;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.VideoPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class VdoPreCacheManagerTest {

    /**
     * Cache keys of the segment files are this prefix plus the file name, as cached() builds them.
     */
    private static final String MEDIA = "https://media.videoplatform.example/v/v1/dash/";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The stub server, decoders and WorkManager are started before each test, since both the
        // preload workers and the player use them.
        TestServer.start();
        TestServer.addDecoders();
        TestServer.startWorkManager(context);
    }

    /**
     * True only when every one of the first length bytes is held under the key, e.g. all 89640
     * bytes of stream0.mp4; a partly cached file makes it false.
     */
    private static boolean cached(SimpleCache cache, String file, long length) {
        return cache.getCachedBytes(MEDIA + file, 0, length) == length;
    }

    @Test
    public void aPrecachedVideoPlaysItsFirstSegmentsFromTheCache() throws Exception {
        VdoPreCacheManager.getInstance(context, new Config()).preloadMedia("v1", null, null);

        SimpleCache cache = DownloadUtil.getMediaCache(context);
        // All three stream files must be fully cached before the player starts, or it could fetch
        // a part that was still missing.
        TestServer.idleUntil(() -> cached(cache, "stream0.mp4", 89640) && cached(cache, "stream1.mp4", 38466)
                && cached(cache, "stream2.mp4", 38866));
        assertTrue(VideoPlatformServer.mediaRequests.contains("/v/v1/dash/stream0.mp4"));

        // the player of the SDK's views plays v1 as its DASH player does: the manifest made from the meta
        VideoPlatformServer.mediaRequests.clear();
        DbAdapter db = DbAdapter.getInstance(context);
        // The precache stores the meta in the database, and the manifest is built from it only
        // once it is there.
        TestServer.idleUntil(() -> db.getMetaData("/api/meta/v1", null) != null);
        Uri manifest = DashManifests.createManifest(context, "v1", db.getMetaData("/api/meta/v1", null), null);
        ExoPlayer player = PlayerSession.create(context, "precache").getPlayer();
        player.setMediaItem(new MediaItem.Builder().setUri(manifest).setMimeType(MimeTypes.APPLICATION_MPD).build());
        player.prepare();
        // Four seconds of buffer means the player has read its first segments; any that were not
        // cached would appear in mediaRequests.
        TestServer.idleUntil(() -> player.getTotalBufferedDuration() >= 4000);

        List<String> segments = new ArrayList<>();
        for (String path : VideoPlatformServer.mediaRequests) {
            if (path.startsWith("/v/v1/dash/")) segments.add(path);
        }
        // An empty list means every segment the player read came from the cache.
        assertEquals(new ArrayList<>(), segments);
        // The "precache" session made above is destroyed so that its player does not outlive the
        // test.
        PlayerSession.destroy(context, "precache");
    }

    /** The preload worker's request as VdoPreCacheManager makes it, for the manifest made from the meta or the given one. */
    private OneTimeWorkRequest request(String id, Uri manifest, Config config) throws Exception {
        // The meta is read from the server directly and passed to the worker both as text and as
        // the player option built from it.
        String meta = new String(new URL("https://dev.videoplatform.example/api/meta/" + id).openStream().readAllBytes(), UTF_8);
        return VideoPreloadWorker.Companion.createWorkRequest(
                DownloadUtil.getCacheDataSourceFactory(context), DownloadUtil.getMediaCache(context), id,
                manifest != null ? manifest : DashManifests.createManifest(context, id, meta, null), meta, "/api/meta/" + id, "en",
                new MediaMetadata2(meta).buildPlayerOption(id, null), config);
    }

    /** Waits for the poster and meta registered beside the download, then a second, and finds no segment fetched. */
    private void assertNoSegmentFetchedBesideThePoster(String id) {
        DbAdapter db = DbAdapter.getInstance(context);
        TestServer.idleUntil(() -> db.getMetaData("/api/meta/" + id, "en") != null);
        // One more second of wall time gives the worker room to issue a segment request before the
        // record is checked.
        long end = System.currentTimeMillis() + 1000;
        TestServer.idleUntil(() -> System.currentTimeMillis() > end);

        assertTrue(VideoPlatformServer.mediaRequests.contains("/v/" + id + "/poster.png"));
        for (String path : VideoPlatformServer.mediaRequests) {
            // Any path under the video's dash folder fails the assertion, with that path as its
            // message.
            assertFalse(path, path.startsWith("/v/" + id + "/dash/"));
        }
    }

    @Test
    public void aPrecacheStopsAtTheConfiguredSize() throws Exception {
        Config config = new Config();
        // A limit of zero leaves no room for any segment, so only the poster and the meta are
        // expected.
        config.setMaxSize(0);
        WorkManager.getInstance(context).enqueue(request("drm1", null, config));
        assertNoSegmentFetchedBesideThePoster("drm1");
    }

    @Test
    public void aRequestRunsWithItsSizeInAProcessThatDidNotMakeIt() throws Exception {
        Config config = new Config();
        config.setMaxSize(0);
        OneTimeWorkRequest request = request("drm1", null, config);
        // The worker's shared factory and config are reset after the request was built, so the
        // zero size must travel inside the request itself for no segment to be fetched.
        VideoPreloadWorker.Companion.setCacheDataSourceFactory(null);
        VideoPreloadWorker.Companion.setConfig(new Config());
        WorkManager.getInstance(context).enqueue(request);
        assertNoSegmentFetchedBesideThePoster("drm1");
    }

    @Test
    public void aDashManifestUrlWithAQueryIsPrecachedAsDash() throws Exception {
        WorkManager.getInstance(context).enqueue(request("hlse1",
                Uri.parse("https://media.videoplatform.example/v/hlse1/dash/manifest.mpd?sig=1"), new Config()));
        TestServer.idleUntil(() -> VideoPlatformServer.mediaRequests.contains("/v/hlse1/dash/stream0.mp4"));
    }

    @Test
    public void aManifestThatCannotBeFetchedEndsThePrecacheWithoutAnUncaughtError() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // The default handler is swapped for one that collects uncaught throwables, and it is
        // restored in finally so later tests keep the original.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            WorkManager.getInstance(context).enqueue(request("hlse1",
                    Uri.parse("https://media.videoplatform.example/v/hlse1/dash/missing.mpd"), new Config()));
            // The request for missing.mpd shows that the worker reached the failing manifest; the
            // second after it gives any uncaught error time to surface.
            TestServer.idleUntil(() -> VideoPlatformServer.mediaRequests.contains("/v/hlse1/dash/missing.mpd"));
            long end = System.currentTimeMillis() + 1000;
            TestServer.idleUntil(() -> System.currentTimeMillis() > end);
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
