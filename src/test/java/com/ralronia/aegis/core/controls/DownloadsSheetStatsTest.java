/*
 * Checks how DownloadStats groups completed downloads by last-played time: the ids unplayed for
 * over a week or a month, their summed sizes as text, and the total across the listed ids.
 */
package com.ralronia.aegis.core.controls;

import static org.junit.Assert.assertEquals;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsSheetStatsTest {

    /**
     * Both byte arguments get the same value, so whichever one the stats read, the size counts as
     * bytes.
     */
    private static DownloadStatus saved(String mediaId, long bytes) {
        return DownloadStatus.createCompleted(new MediaInfo(3, mediaId, mediaId, "", 6000), null, -1, null,
                0, 0, bytes, bytes, 100, null, true);
    }

    @Test
    public void videosUnusedForOverAWeekOrAMonthAreTheOnesTheirButtonsDelete() {
        // Ten days ago falls in the week group only, forty days in both the week and month groups,
        // and two days in neither.
        long day = 24 * 3600_000L, now = System.currentTimeMillis(), mb = 1024 * 1024;
        Map<String, Date> lastPlayed = new HashMap<>();
        lastPlayed.put("recent", new Date(now - 2 * day));
        lastPlayed.put("week", new Date(now - 10 * day));
        lastPlayed.put("month", new Date(now - 40 * day));
        DownloadsSheetFragment.DownloadStats stats = new DownloadsSheetFragment.DownloadStats(lastPlayed);

        // a video never played counts only in the total; one not listed counts nowhere
        stats.accumulate(new ArrayList<>(Arrays.asList(saved("recent", mb), saved("week", 2 * mb),
                saved("month", 3 * mb), saved("unplayed", 4 * mb), saved("other", 5 * mb))),
                Arrays.asList("recent", "week", "month", "unplayed"));

        assertEquals(Arrays.asList("week", "month"), stats.getWeekIds());
        assertEquals(Arrays.asList("month"), stats.getMonthIds());
        assertEquals(Arrays.asList("recent", "week", "month", "unplayed"), stats.getAllIds());
        // The week group sums 2 + 3 = 5 MB and the month group holds 3 MB; the total is 1 + 2 + 3
        // + 4 = 10 MB, leaving out the unlisted 5 MB video.
        assertEquals("5.0 MB", stats.getWeekSizeText());
        assertEquals("3.0 MB", stats.getMonthSizeText());
        assertEquals("10.0 MB", stats.getTotalSizeText());
    }
}
