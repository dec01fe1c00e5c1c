/*
 * Checks that DashManifests.createManifest turns the DASH section of a video's meta JSON into a
 * manifest file. Each test fetches the meta from the test server, edits the JSON, writes the
 * manifest and parses it back with the Media3 DASH parser. The assertions read the base URLs of
 * the first representation of the first adaptation set. They therefore depend on the order and
 * priority in which alternative hosts and the media host are written.
 */
package com.ralronia.aegis.core.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.dash.manifest.Representation;

import com.ralronia.aegis.TestServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashManifestsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before each test because meta() opens a real URL connection to the dev host.
        TestServer.start();
    }

    /**
     * Returns the raw meta JSON for the id, decoded as UTF-8; try-with-resources closes the stream
     * even if reading fails.
     */
    private static String meta(String id) throws Exception {
        try (InputStream in = new URL("https://dev.videoplatform.example/api/meta/" + id).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the manifest from the path of the returned uri, so createManifest must hand back a
     * file uri. The uri is also given to the parser as the base for resolving relative URLs.
     */
    private DashManifest parse(Uri uri) throws Exception {
        try (InputStream in = new FileInputStream(uri.getPath())) {
            return new DashManifestParser().parse(uri, in);
        }
    }

    @Test
    public void manifestOfTheMetaIsWrittenWithAltHostsAndTheTokenWhenRequired() throws Exception {
        // Two alternative hosts are added, so three base URLs are expected: alt1 with priority 1,
        // alt2 with priority 2, then the media host path last.
        JSONObject meta = new JSONObject(meta("v1")).put("altHosts", new JSONArray().put("alt1.example").put("alt2.example"));
        meta.getJSONObject("dash").put("tokenRequired", true);

        // The last argument is the value appended as the token query parameter when the meta's
        // dash section sets tokenRequired.
        Uri uri = DashManifests.createManifest(context, "v1", meta.toString(), "header.payload");

        DashManifest manifest = parse(uri);
        Representation video = manifest.getPeriod(0).adaptationSets.get(0).representations.get(0);
        assertEquals(3, video.baseUrls.size());
        assertEquals("https://alt1.example/stream0.mp4?token=header.payload", video.baseUrls.get(0).url);
        assertEquals(1, video.baseUrls.get(0).priority);
        assertEquals("https://alt2.example/stream0.mp4?token=header.payload", video.baseUrls.get(1).url);
        assertEquals(2, video.baseUrls.get(1).priority);
        assertEquals("https://media.videoplatform.example/v/v1/dash/stream0.mp4?token=header.payload", video.baseUrls.get(2).url);

        // no token when the meta does not ask for one, nor for an otp
        meta.getJSONObject("dash").put("tokenRequired", false);
        assertTrue(parse(DashManifests.createManifest(context, "v1", meta.toString(), "header.payload"))
                .getPeriod(0).adaptationSets.get(0).representations.get(0).baseUrls.get(0).url.endsWith("/stream0.mp4"));
        meta.getJSONObject("dash").put("tokenRequired", true);
        assertTrue(parse(DashManifests.createManifest(context, "v1", meta.toString(), "otp123"))
                .getPeriod(0).adaptationSets.get(0).representations.get(0).baseUrls.get(0).url.endsWith("/stream0.mp4"));

        // a meta without a manifest text writes nothing
        meta.getJSONObject("dash").remove("manifest");
        // A null return means there is nothing to parse, so callers must check before reading the
        // uri.
        assertNull(DashManifests.createManifest(context, "v1", meta.toString(), null));
    }
}
