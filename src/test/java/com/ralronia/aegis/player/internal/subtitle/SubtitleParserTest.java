/*
 * Feeds WebVTT text to SubtitleParser.parseStream and checks the cues it yields. It covers ids,
 * start and end times in milliseconds from both timecode forms, text lines with tags removed and a
 * final cue with no blank line after it. It also covers empty cues under lenient and strict
 * parsing, and input that must throw.
 */
package com.ralronia.aegis.player.internal.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.core.subtitle.SubtitleCueList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SubtitleParserTest {

    /**
     * The text is encoded as UTF-8 bytes, so the leading byte order mark in one test reaches the
     * parser as bytes too.
     */
    private static SubtitleCueList parse(String vtt, boolean strict) throws Exception {
        return new SubtitleParser().parseStream(
                new ByteArrayInputStream(vtt.getBytes(StandardCharsets.UTF_8)), strict);
    }

    @Test
    public void parsesCuesWithAndWithoutIdsInBothTimecodeForms() throws Exception {
        // A byte order mark before WEBVTT and the cue setting after the timecode are both
        // accepted.
        List<?> cues = parse("\uFEFFWEBVTT\n\n"
                + "intro\n00:00:01.000 --> 00:00:02.500 align:start\n<b>Hello</b> <i>there</i>\nsecond line\n\n"
                + "01:02.250 --> 01:04.000\n<u>Bye</u>\n\n", false).getCues();

        assertEquals(2, cues.size());
        SubtitleCue first = (SubtitleCue) cues.get(0);
        assertEquals("intro", first.getId());
        // 00:00:01.000 is one second, so 1000 ms.
        assertEquals(1000, first.getStartTime());
        assertEquals(2500, first.getEndTime());
        // The bold, italic and underline tags are stripped, and each text line stays a separate
        // entry.
        assertEquals(Arrays.asList("Hello there", "second line"), first.getLines());
        SubtitleCue second = (SubtitleCue) cues.get(1);
        // The short form 01:02.250 has no hours: 1 minute and 2.25 s give 62250 ms.
        assertEquals(62250, second.getStartTime());
        assertEquals(64000, second.getEndTime());
        assertEquals(Arrays.asList("Bye"), second.getLines());
    }

    @Test
    public void theLastCueIsKeptWithoutABlankLineAfterIt() throws Exception {
        List<?> cues = parse("WEBVTT\n\n00:00:01.000 --> 00:00:02.000\nfirst\n\n00:00:03.000 --> 00:00:04.000\nlast", false).getCues();
        assertEquals(2, cues.size());
        assertEquals(Arrays.asList("last"), ((SubtitleCue) cues.get(1)).getLines());
    }

    @Test
    public void emptyCueIsKeptWhenLenientAndRefusedWhenStrict() throws Exception {
        String vtt = "WEBVTT\n\n00:00:01.000 --> 00:00:02.000\n\n";
        SubtitleCue cue = (SubtitleCue) parse(vtt, false).getCues().get(0);
        assertTrue(cue.getLines().isEmpty());
        // Strict parsing refuses the cue that has no text.
        assertThrows(Exception.class, () -> parse(vtt, true));
    }

    @Test
    public void malformedInputThrows() {
        // text before the signature
        assertThrows(Exception.class, () -> parse("hello\nWEBVTT\n", false));
        // a cue id not followed by a timecode line
        assertThrows(Exception.class, () -> parse("WEBVTT\n\nid\nnot a timecode\n\n", false));
        // a timecode with letters in it
        assertThrows(Exception.class, () -> parse("WEBVTT\n\n00:0a:01.000 --> 00:00:02.000\nx\n\n", false));
    }
}
