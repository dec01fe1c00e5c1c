package com.ralronia.aegis.core.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralronia.aegis.TestServer;
import com.ralronia.aegis.core.dash.AegisPrefs;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.core.network.DictionaryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.VideoPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MetaFetcherTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> retries = new ArrayList<>();
    private String body;
    private String url;
    private int status;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    private void fetch(String metaUrl) {
        new MetaFetcher(context).request(metaUrl, "en", "tag", new MetaFetcher.Listener() {
            @Override
            public void onResult(Object tag, int statusCode, String response, long time, String url, String lang) {
                status = statusCode;
                body = response;
                MetaFetcherTest.this.url = url;
            }

            @Override
            public void onError(Object tag, int statusCode, String response, Throwable error, String url, String lang) {
                status = statusCode;
                body = response;
                MetaFetcherTest.this.url = url;
            }

            @Override
            public void onRetry(Object tag, int statusCode, String url, boolean sslErr) {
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
        assertTrue(com.ralronia.aegis.core.dash.VdoUtils.getErrorMessage(body).length() > 0);
    }

    @Test
    public void anUnreachableDevHostFallsBackToTheMetaHost() {
        VideoPlatformServer.unreachableHosts.add("dev.videoplatform.example");

        fetch("https://dev.videoplatform.example/api/meta/v1");

        assertEquals(200, status);
        assertTrue(url, url.startsWith("https://meta.videoplatform.example/api/meta/"));
        assertTrue(retries.size() >= 2);
    }

    @Test
    public void dictionaryOfTheMetaLanguageGivesTheTexts() {
        DictionaryProvider dictionary = DictionaryProvider.getInstance(context);
        new LanguageFetcher(context).fetch(new LanguageInfo("fr", "Français", "fr", 0, "Français"));
        TestServer.idleUntil(() -> "Touchez pour réessayer".equals(dictionary.messages.get("TAP_TO_RETRY")));

        assertEquals("Touchez pour réessayer", dictionary.getMessage("TAP_TO_RETRY", " Tap to retry"));
        assertEquals("Cette vidéo est introuvable", ErrorMessages.getMessage(5135));
        assertTrue(new ErrorDescription(5120, "x", 0).getDescription().contains("Touchez pour réessayer"));
    }

    @Test
    public void aSavedRightToLeftLanguageLoadsAsRightToLeft() {
        AegisPrefs prefs = AegisPrefs.getInstance(context);
        prefs.putString2("errors_messagear", "{}"); // its dictionary, stored as LanguageFetcher does
        prefs.saveLanguage(new LanguageInfo("ar", "Arabic", "ar", 1, "العربية"));

        assertEquals(1, prefs.loadLanguage("ar").getPriority());
    }
}
