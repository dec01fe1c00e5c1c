/*
 * Keeps a running count per page for 1-based positions. assignPage maps a position to its
 * zero-based page, increments that page's count, and returns the page index together with the new
 * count.
 */
package com.ralronia.aegis.core.session;

import android.util.Pair;

// Counts assignments per page of 20 positions
public class PageCounter {

    private static final int pageSize = 20;

    public final int totalCount;
    public final int[] pageCounts;

    public PageCounter(int totalCount) {
        this.totalCount = totalCount;
        // Ceiling division: 45 positions give 2 + 1 = 3 pages, 40 give 2, and 0 give an empty
        // array.
        this.pageCounts = new int[totalCount / pageSize + (totalCount % pageSize == 0 ? 0 : 1)];
    }

    public Pair assignPage(int position) {
        if (position < 1 || position > totalCount) {
            throw new IllegalArgumentException("Invalid position: " + position);
        }
        // Position 20 falls on page 0 and position 21 on page 1.
        int pageIdx = (position - 1) / pageSize;
        pageCounts[pageIdx]++;
        int pageCount = pageCounts[pageIdx];
        return Pair.create(pageIdx, pageCount);
    }

    /**
     * Returns the live array, so a caller's changes alter the counts.
     */
    public int[] getPageCounts() {
        return pageCounts;
    }
}
