/*
 * Collects subtitle cues in insertion order; getCues returns the same live list, so callers see
 * later additions.
 */
package com.ralronia.aegis.core.subtitle;

import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

public class SubtitleCueList {
    public List<SubtitleCue> cues = new ArrayList<>();

    public List<SubtitleCue> getCues() {
        return this.cues;
    }

    public void addCue(SubtitleCue subtitleCue) {
        this.cues.add(subtitleCue);
    }
}
