// Stand-in helper of the media3 HLS module, which no registry serves: the segments of a media
// playlist read as one stream, for HlsMediaSource (not a media3 class).
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads the segments one after another as a single resource. Position p of the whole is byte p
 * minus the lengths of the segments before it in the segment that holds it; each segment is
 * opened with its own URI, so caches key it as the downloader does.
 */
final class SegmentsDataSource implements DataSource {

    private final DataSource upstream;
    private final List<Uri> segmentUris;
    private final long[] segmentLengths;
    @Nullable private DataSpec dataSpec;
    private int segmentIndex;
    private boolean upstreamOpened;
    private long bytesRemaining;

    SegmentsDataSource(DataSource upstream, List<Uri> segmentUris, long[] segmentLengths) {
        this.upstream = upstream;
        this.segmentUris = segmentUris;
        this.segmentLengths = segmentLengths;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        long total = 0;
        for (long length : segmentLengths) {
            total += length;
        }
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET
                ? dataSpec.length : total - dataSpec.position;
        long offset = dataSpec.position;
        segmentIndex = 0;
        while (segmentIndex < segmentLengths.length && offset >= segmentLengths[segmentIndex]) {
            offset -= segmentLengths[segmentIndex++];
        }
        openSegment(offset);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        while (bytesRemaining != 0 && upstreamOpened) {
            int read = upstream.read(buffer, offset, (int) Math.min(length, bytesRemaining));
            if (read != C.RESULT_END_OF_INPUT) {
                bytesRemaining -= read;
                return read;
            }
            upstream.close();
            upstreamOpened = false;
            segmentIndex++;
            openSegment(0);
        }
        return C.RESULT_END_OF_INPUT;
    }

    private void openSegment(long offset) throws IOException {
        if (segmentIndex < segmentUris.size()) {
            upstreamOpened = true;
            upstream.open(new DataSpec.Builder()
                    .setUri(segmentUris.get(segmentIndex))
                    .setPosition(offset)
                    .setFlags(dataSpec.flags)
                    .build());
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        return dataSpec == null ? null : dataSpec.uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        dataSpec = null;
        if (upstreamOpened) {
            upstreamOpened = false;
            upstream.close();
        }
    }
}
