/*
 * Four scrub sources ranked by priority, from SEEK at 3 down to DEFAULT at 0. comparePriority
 * follows Integer.compare, so SEEK against CLICK is positive, and toString gives the label, such
 * as "None" for DEFAULT.
 */
package com.ralronia.aegis.core.controls;

import androidx.annotation.NonNull;

public enum ScrubSource {
    SEEK("Seek", 3),
    SEARCH("Search", 2),
    CLICK("Click", 1),
    DEFAULT("None", 0);

    public final String label;
    public final int priority;

    ScrubSource(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }

    public int comparePriority(ScrubSource another) {
        return Integer.compare(this.priority, another.priority);
    }

    public static ScrubSource[] getAll() {
        return new ScrubSource[]{
                SEEK, SEARCH, CLICK, DEFAULT
        };
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
