// Stand-in helper of the media3 HLS module, which no registry serves: reads an m3u8 playlist for
// HlsMediaSource and HlsDownloader (not a media3 class).
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.upstream.ParsingLoadable;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An m3u8 playlist. A master playlist gives the URI of its first variant; a media playlist gives
 * its segment URIs in order and the sum of their #EXTINF durations. Other tags are ignored.
 */
public final class M3u8Playlist {

    /** The first variant of a master playlist, or null for a media playlist. */
    @Nullable public final Uri variantUri;
    public final List<Uri> segmentUris;
    public final long durationUs;
    /** The playlists that {@link #load} read: the one asked for, then its variant if any. */
    public final List<Uri> playlistUris = new ArrayList<>();

    private M3u8Playlist(@Nullable Uri variantUri, List<Uri> segmentUris, long durationUs) {
        this.variantUri = variantUri;
        this.segmentUris = segmentUris;
        this.durationUs = durationUs;
    }

    /**
     * Loads the playlist at {@code uri} and, when it is a master playlist, the media playlist of
     * its first variant, which is returned.
     */
    public static M3u8Playlist load(DataSource dataSource, Uri uri) throws IOException {
        M3u8Playlist playlist =
                ParsingLoadable.load(dataSource, M3u8Playlist::parse, uri, C.DATA_TYPE_MANIFEST);
        Uri variantUri = playlist.variantUri;
        if (variantUri != null) {
            playlist = ParsingLoadable.load(
                    dataSource, M3u8Playlist::parse, variantUri, C.DATA_TYPE_MANIFEST);
            playlist.playlistUris.add(variantUri);
        }
        playlist.playlistUris.add(0, uri);
        return playlist;
    }

    /** Parses a playlist; relative URIs are resolved against {@code uri}. */
    private static M3u8Playlist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw ParserException.createForMalformedManifest("Not an m3u8 playlist: " + uri, null);
        }
        Uri variantUri = null;
        List<Uri> segmentUris = new ArrayList<>();
        double durationSeconds = 0;
        boolean variantNext = false;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                String value = line.substring(8, comma < 0 ? line.length() : comma).trim();
                try {
                    durationSeconds += Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw ParserException.createForMalformedManifest("Bad #EXTINF: " + line, e);
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                Uri resolved = UriUtil.resolveToUri(uri.toString(), line);
                if (!variantNext) {
                    segmentUris.add(resolved);
                } else if (variantUri == null) {
                    variantUri = resolved;
                }
                variantNext = false;
            }
        }
        return new M3u8Playlist(variantUri, segmentUris, (long) (durationSeconds * 1_000_000));
    }
}
