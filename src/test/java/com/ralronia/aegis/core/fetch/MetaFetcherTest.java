/*
 * Tests MetaFetcher, DataFetcher, MetadataFetcher and the language dictionary against the video
 * platform stub. For timing and failure cases it uses a loopback HttpServer whose replies are
 * scripted per request. Listener callbacks write into shared fields (status, body, url, time,
 * error, retries, delivered). Each test polls those fields through TestServer.idleUntil until a
 * result has arrived. tearDown releases any handler still blocked and stops the local server.
 */
package com.ralronia.aegis.core.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.caption.MetadataFetcher;
import com.ralronia.aegis.core.dash.AegisPrefs;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.core.network.DictionaryProvider;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.VideoPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MetaFetcherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * URLs passed to onRetry, in call order; tests only check how many there are.
     */
    private final List<String> retries = new ArrayList<>();
    /** What the listeners of DataFetcher and MetadataFetcher were given, in order. */
    private final List<String> delivered = new ArrayList<>();
    /**
     * Also serves as the completion signal of fetch: it stays null until onResult or onError sets
     * it.
     */
    private String body;
    private String url;
    private int status;
    /**
     * Time reported by the most recent result in milliseconds, written by both the MetaFetcher and
     * the DataFetcher listeners.
     */
    private long time;
    private Throwable error;
    /** What the plain server of this machine answers, one reply per request, then otherwise. */
    private final Queue<HttpHandler> replies = new ConcurrentLinkedQueue<>();
    /**
     * Used once the replies queue is empty; by default it answers 200 with "{}" at once.
     */
    private HttpHandler otherwise = ok(0);
    /**
     * Counted down in tearDown so that a silent handler stops blocking its server thread.
     */
    private final CountDownLatch testEnded = new CountDownLatch(1);
    /**
     * Created only by localUrl, so it stays null in tests that use only the stub, hence the null
     * check in tearDown.
     */
    private HttpServer local;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @After
    public void tearDown() {
        // Released before the server stops so that a handler parked in silent returns.
        testEnded.countDown();
        if (local != null) local.stop(0);
    }

    private String localUrl(HttpHandler... answers) throws Exception {
        // Queued answers are used first, one per request, in the order given. For example,
        // localUrl(ok(1000), ok(0)) makes the first request slow and the second quick, and any
        // later request gets otherwise.
        replies.addAll(Arrays.asList(answers));
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a blocked silent handler does not
        // hold up later requests.
        local.setExecutor(Executors.newCachedThreadPool());
        local.createContext("/", ex -> (replies.isEmpty() ? otherwise : replies.poll()).handle(ex));
        local.start();
        return "http://127.0.0.1:" + local.getAddress().getPort() + "/";
    }

    /**
     * Sends 200 with the two-byte body "{}" after delayMs. The length passed to
     * sendResponseHeaders matches the two bytes written. An interrupt is rethrown as IOException
     * because handle may throw only that.
     */
    private static HttpHandler ok(long delayMs) {
        return ex -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        };
    }

    /** The connection is closed without an answer. */
    private static final HttpHandler DROP = ex -> ex.close();
    private static final HttpHandler NOT_FOUND_WITHOUT_BODY = ex -> {
        // A length of -1 tells HttpServer that no body follows, so the client sees a 404 with
        // empty content.
        ex.sendResponseHeaders(404, -1);
        ex.close();
    };
    /** The connection is kept open without an answer until the test ends. */
    private final HttpHandler silent = ex -> {
        try {
            // Holds the exchange open until tearDown, so the client can only move on through its
            // own timeout.
            testEnded.await();
        } catch (InterruptedException ignored) {
        }
    };

    private void fetch(String metaUrl) {
        fetch(new MetaFetcher(context), metaUrl);
    }

    private void fetch(MetaFetcher fetcher, String metaUrl) {
        // Reset so that idleUntil waits for this request's callback instead of seeing the previous
        // test's result.
        body = null;
        error = null;
        status = 0;
        fetcher.request(metaUrl, "en", "tag", new MetaFetcher.Listener() {
            @Override
            public void onResult(Object tag, int statusCode, String response, long timeTaken, String url, String lang) {
                status = statusCode;
                time = timeTaken;
                body = response;
                MetaFetcherTest.this.url = url;
            }

            @Override
            public void onError(Object tag, int statusCode, String response, Throwable e, String url, String lang) {
                status = statusCode;
                error = e;
                // String.valueOf turns a null response into "null", so body is non-null after any
                // error and the wait in fetch still ends.
                body = String.valueOf(response);
                MetaFetcherTest.this.url = url;
            }

            @Override
            public void onRetry(Object tag, int statusCode, String url, boolean cronet) {
                retries.add(url);
            }
        });
        TestServer.idleUntil(() -> body != null);
    }

    @Test
    public void metaOfAVideoIsFetchedAndRead() throws Exception {
        fetch("https://dev.videoplatform.example/api/meta/v1");

        assertEquals(200, status);
        MediaMetadata2 meta = new MediaMetadata2(body);
        // The stub's v1 meta lists the techs dash and then h6, in that order.
        assertEquals(Arrays.asList("dash", "h6"), Arrays.asList(meta.getTechs()));
        assertTrue(meta.getManifestUrl("dash").endsWith("/v/v1/dash/manifest.mpd"));
        assertTrue(meta.getManifest("dash").contains("<MPD"));
        assertEquals(6000, meta.getDurationMs());
        List<Caption> captions = meta.loadCaptions(new ArrayList<>());
        assertEquals(2, captions.size());
        assertEquals("en", captions.get(0).getLang());
        assertNotNull(meta.buildPlayerOption("v1", null).getPlayerConfig().getSettings());
    }

    @Test
    public void unknownVideoIsAnErrorWithTheServersMessage() {
        fetch("https://dev.videoplatform.example/api/meta/nosuchvideo");

        assertEquals(404, status);
        // getErrorMessage must pull a non-empty message out of the 404 body.
        assertTrue(com.ralronia.aegis.core.dash.VdoUtils.getErrorMessage(body).length() > 0);
    }

    @Test
    public void anUnreachableDevHostFallsBackToTheMetaHost() {
        // With the dev host unreachable in the stub, MetaFetcher must retry and switch hosts. At
        // least two retries are seen before the meta host answers 200.
        VideoPlatformServer.unreachableHosts.add("dev.videoplatform.example");

        fetch("https://dev.videoplatform.example/api/meta/v1");

        assertEquals(200, status);
        assertTrue(url, url.startsWith("https://meta.videoplatform.example/api/meta/"));
        assertTrue(retries.size() >= 2);
    }

    @Test
    public void aSecondRequestOnAFetcherStartsAfreshAfterAFailedOne() {
        MetaFetcher fetcher = new MetaFetcher(context);
        // With both hosts unreachable, the first fetch ends in onError with status -1.
        VideoPlatformServer.unreachableHosts.addAll(Arrays.asList("dev.videoplatform.example", "meta.videoplatform.example"));
        fetch(fetcher, "https://dev.videoplatform.example/api/meta/v1");
        assertEquals(-1, status);

        // Both hosts are reachable again for the second request on the same fetcher.
        VideoPlatformServer.unreachableHosts.clear();
        fetch(fetcher, "https://dev.videoplatform.example/api/meta/v1");
        assertEquals(200, status);
        // the host asked, not the fallback of the failed request
        assertTrue(url, url.startsWith("https://dev.videoplatform.example/api/meta/"));
    }

    @Test
    public void theTimeOfARequestIsItsOwn() throws Exception {
        MetaFetcher fetcher = new MetaFetcher(context);
        // Each fetch takes one queued reply, so the first waits 1000 ms and the second none. If
        // the start time of the first request carried over, the second time would also be at least
        // 1000.
        String slowThenQuick = localUrl(ok(1000), ok(0));
        fetch(fetcher, slowThenQuick);
        assertTrue(time >= 1000);
        fetch(fetcher, slowThenQuick);
        assertTrue(String.valueOf(time), time < 1000);
    }

    @Test
    public void aServerThatNeverAnswersIsLeftAfterTheTimeoutAndAskedAgain() throws Exception {
        // The only queued reply is silent and holds the first attempt open. After the client's
        // timeout, the next attempt gets the default ok(0), giving 200.
        fetch(localUrl(silent));
        assertEquals(200, status);
    }

    @Test
    public void anErrorWithoutBodyIsReportedWithItsStatus() throws Exception {
        // Three 404 replies, one each for MetaFetcher, DataFetcher and MetadataFetcher; which
        // request takes which does not matter because they are identical.
        String notFound = localUrl(NOT_FOUND_WITHOUT_BODY, NOT_FOUND_WITHOUT_BODY, NOT_FOUND_WITHOUT_BODY);
        fetch(notFound);
        assertEquals(404, status);
        // A 404 without a body reaches onError with no exception, so error stays null.
        assertNull(error);
        new DataFetcher(context).request(notFound, DataFetcher.HttpMethod.GET, "a", recorder("data"));
        new MetadataFetcher().start(notFound, "b", new MetadataFetcher.MetadataListener() {
            @Override
            public void onSuccess(Object tag, int statusCode, String metadata) {
                delivered.add("metadata " + tag + " " + statusCode);
            }

            @Override
            public void onError(Object tag, int statusCode, String content, Throwable e) {
                recordError("metadata", tag, statusCode, e);
            }
        });
        // One entry comes from DataFetcher and one from MetadataFetcher. containsAll is used
        // because the two may arrive in either order. An entry ending in "error 404" with nothing
        // after it shows that no exception was passed.
        TestServer.idleUntil(() -> delivered.size() == 2);
        assertTrue(delivered.toString(), delivered.containsAll(Arrays.asList("data a error 404", "metadata b error 404")));
    }

    @Test
    public void twoRequestsOnOneDataFetcherEachGoToTheirOwnListener() {
        String fr = "https://meta.videoplatform.example/api/meta/language/fr";
        String en = "https://meta.videoplatform.example/api/meta/language/en";
        DataFetcher fetcher = new DataFetcher(context);
        // Both requests are issued before either completes. The exact list checks that each result
        // reached its own listener with its own tag and URL.
        fetcher.request(fr, DataFetcher.HttpMethod.GET, "fr", recorder("first"));
        fetcher.request(en, DataFetcher.HttpMethod.GET, "en", recorder("second"));
        TestServer.idleUntil(() -> delivered.size() == 2);
        assertEquals(Arrays.asList("first fr 200 " + fr, "second en 200 " + en), delivered);
    }

    @Test
    public void theTimeOfADataFetcherRequestIsItsOwn() throws Exception {
        String slowThenQuick = localUrl(ok(1000), ok(0));
        DataFetcher fetcher = new DataFetcher(context);
        fetcher.request(slowThenQuick, DataFetcher.HttpMethod.GET, "slow", recorder("first"));
        TestServer.idleUntil(() -> delivered.size() == 1);
        assertTrue(time >= 1000);
        fetcher.request(slowThenQuick, DataFetcher.HttpMethod.GET, "quick", recorder("second"));
        TestServer.idleUntil(() -> delivered.size() == 2);
        assertTrue(String.valueOf(time), time < 1000);
    }

    @Test
    public void aDataFetcherRequestAfterOneThatUsedItsRetriesIsRetried() throws Exception {
        // With no replies queued, every request to the local server has its connection closed
        // unanswered.
        otherwise = DROP;
        String dropped = localUrl();
        DataFetcher fetcher = new DataFetcher(context);
        fetcher.request(dropped, DataFetcher.HttpMethod.GET, "a", recorder("first"));
        // The first request yields three entries: two retries and then its error. The second must
        // show the same three, so retries used up by the first do not carry over.
        TestServer.idleUntil(() -> delivered.size() == 3);
        fetcher.request(dropped, DataFetcher.HttpMethod.GET, "b", recorder("second"));
        TestServer.idleUntil(() -> delivered.size() == 6);
        assertEquals(Arrays.asList("second b retry", "second b retry", "second b error -1 SocketException"), delivered.subList(3, 6));
    }

    /**
     * Builds a listener that appends "name tag ..." to delivered. onResult calls are written as
     * "retry", matching the entries seen before each final error.
     */
    private DataFetcher.ResultListener recorder(String name) {
        return new DataFetcher.ResultListener() {
            @Override
            public void onResult(Object tag, int statusCode, String response) {
                delivered.add(name + " " + tag + " retry");
            }

            @Override
            public void onResultWithTime(Object tag, int statusCode, String response, long timeTaken, String url) {
                time = timeTaken;
                delivered.add(name + " " + tag + " " + statusCode + " " + url);
            }

            @Override
            public void onError(Object tag, int statusCode, String response, Throwable e, String url) {
                recordError(name, tag, statusCode, e);
            }
        };
    }

    private void recordError(String name, Object tag, int statusCode, Throwable e) {
        // For example, ("data", "a", 404, null) adds "data a error 404", and a SocketException
        // would add " SocketException" after it.
        delivered.add(name + " " + tag + " error " + statusCode + (e == null ? "" : " " + e.getClass().getSimpleName()));
    }

    @Test
    public void dictionaryOfTheMetaLanguageGivesTheTexts() {
        DictionaryProvider dictionary = DictionaryProvider.getInstance(context);
        // Waiting on the raw messages map makes sure the French texts are stored before the
        // lookups below.
        new LanguageFetcher(context).fetch(new LanguageInfo("fr", "Français", "fr", 0, "Français"));
        TestServer.idleUntil(() -> "Touchez pour réessayer".equals(dictionary.messages.get("TAP_TO_RETRY")));

        // The second argument is the fallback text, which is not used because the key is present.
        assertEquals("Touchez pour réessayer", dictionary.getMessage("TAP_TO_RETRY", " Tap to retry"));
        // Code 5135 resolves to the French text once the dictionary is loaded.
        assertEquals("Cette vidéo est introuvable", ErrorMessages.getMessage(5135));
        // The description for code 5120 embeds the French tap-to-retry text.
        assertTrue(new ErrorDescription(5120, "x", 0).getDescription().contains("Touchez pour réessayer"));
    }

    @Test
    public void aSavedRightToLeftLanguageLoadsAsRightToLeft() {
        AegisPrefs prefs = AegisPrefs.getInstance(context);
        prefs.putString("errors_messagear", "{}"); // its dictionary, stored as LanguageFetcher does
        prefs.saveLanguage(new LanguageInfo("ar", "Arabic", "ar", 1, "العربية"));

        // The fourth argument given to LanguageInfo, 1, must come back from getPriority after a
        // save and load.
        assertEquals(1, prefs.loadLanguage("ar").getPriority());
    }
}
