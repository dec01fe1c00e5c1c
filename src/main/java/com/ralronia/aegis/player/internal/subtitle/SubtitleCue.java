/*
 * Holds one subtitle cue: an id, start and end times as longs (the parser fills them in
 * milliseconds) and its text lines.
 */
package com.ralronia.aegis.player.internal.subtitle;

import java.util.ArrayList;
import java.util.List;

public class SubtitleCue {

    public String id;
    public long startTime;
    public long endTime;
    public List<String> lines;

    public SubtitleCue() {
        this.lines = new ArrayList<>();
    }

    /**
     * The line list is copied into a new ArrayList, so adding or removing lines on either cue
     * leaves the other unchanged; the strings themselves are shared.
     */
    public SubtitleCue(SubtitleCue other) {
        this.id = other.getId();
        this.startTime = other.getStartTime();
        this.endTime = other.getEndTime();
        this.lines = new ArrayList<>(other.getLines());
    }

    public long getEndTime() {
        return endTime;
    }

    public String getId() {
        return id;
    }

    public List<String> getLines() {
        return lines;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Joins the lines with one space and no trailing space. For example, ["Hello", "world"] gives
     * "Hello world", and an empty list gives "".
     */
    public String getText() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0, n = lines.size(); i < n; ++i) {
            builder.append(lines.get(i));
            if (i < n - 1) {
                builder.append(" ");
            }
        }
        return builder.toString();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
