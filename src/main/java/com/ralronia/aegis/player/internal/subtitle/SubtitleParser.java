/*
 * Parses a UTF-8 WebVTT stream line by line into a SubtitleCueList, using a state machine over
 * ParseState. The header must be the first line. Each cue then has an optional id line, a timecode
 * line, and text lines that run up to a blank line or the end of the stream. Timecodes go through
 * parseTimecode to milliseconds, and the collected text goes through parseCueLines, which strips
 * formatting tags and splits the text into lines. A line that fits no state raises an Exception,
 * and so does a badly formed timecode.
 */
package com.ralronia.aegis.player.internal.subtitle;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.subtitle.SubtitleCueList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SubtitleParser {

    /**
     * stripBom removes one character per match, so each entry here must be one character long.
     */
    public static final String[] byteOrderMarks = {
            "\uFEFF",
    };

    public SubtitleCueList parse(InputStream subtitleStream) throws Exception {
        return parseStream(subtitleStream, false);
    }

    public SubtitleCueList parseStream(InputStream subtitleStream, boolean strict) throws Exception {
        SubtitleCueList subtitleCueList = new SubtitleCueList();

        BufferedReader reader = new BufferedReader(new InputStreamReader(subtitleStream, Charsets.UTF_8));

        String line;

        ParseState state = ParseState.NONE;

        SubtitleCue cue = null;

        StringBuilder cueLinesBuilder = new StringBuilder();

        // readLine splits on \n, \r or \r\n, and trim then drops leading and trailing whitespace,
        // so indentation in cue text is lost.
        while ((line = reader.readLine()) != null) {
            line = line.trim();

            // avoid checking for each line -> check only once in `NONE` state
            if (state == ParseState.NONE) {
                line = stripBom(line);
            }

            // After trimming, the header must equal WEBVTT exactly; any other first line, blank
            // lines included, falls through to the Unexpected line exception.
            if (state == ParseState.NONE && line.equals("WEBVTT")) {
                state = ParseState.SIGNATURE;
                continue;
            }

            if (state == ParseState.SIGNATURE || state == ParseState.EMPTY_LINE) {
                // Repeated blank lines between cues are skipped here.
                if (line.isEmpty()) {
                    continue;
                }
                cue = new SubtitleCue();
                state = ParseState.CUE_ID;

                // there can be lines with only times without any cue id preceding it.
                // lookout for such lines and treat them as timecode line
                // hh:mm:ss.mmm --> hh:mm:ss.mmm  or  mm:ss.mmm --> mm:ss.mmm
                if (line.length() >= 16) {
                    String pos13to16 = line.substring(13, 16);
                    // In "00:01:02.500 --> 00:01:05.000" the arrow sits at 13..15, and in
                    // "01:02.500 --> 01:05.000" it sits at 10..12. Either way the line is not
                    // taken as an id and falls through to the CUE_ID block below with the same
                    // line.
                    if (pos13to16.equals("-->") || line.substring(10, 13).equals("-->")) {
                        // this is a timecode line, treat it as such
                    } else {
                        // this is a cue id line
                        cue.setId(line);
                        continue;
                    }
                } else {
                    // line length too short, treat as regular cue id line
                    cue.setId(line);
                    // Neither timecode form is shorter than 16 characters, so a shorter line is
                    // always an id.
                    continue;
                }
            }

            // hh:mm:ss.mmm --> hh:mm:ss.mmm  or  mm:ss.mmm --> mm:ss.mmm
            if (state == ParseState.CUE_ID) {
                if (line.length() >= 29 && line.substring(13, 16).equals("-->")) {
                    // For example, "00:01:02.500 --> 00:01:05.000" gives start 62500 and end
                    // 65000; any text after column 29, such as cue settings, is ignored.
                    cue.setStartTime(parseTimecode(line.substring(0, 12)));
                    cue.setEndTime(parseTimecode(line.substring(17, 29)));
                    state = ParseState.CUE_TIMECODE;
                } else if (line.length() >= 23 && line.substring(10, 13).equals("-->")) {
                    // For example, "01:02.500 --> 01:05.000" also gives 62500 and 65000.
                    cue.setStartTime(parseTimecode(line.substring(0, 9)));
                    cue.setEndTime(parseTimecode(line.substring(14, 23)));
                    state = ParseState.CUE_TIMECODE;
                } else {
                    // An id line must be followed directly by a timecode line.
                    throw new Exception(String.format("Timecode textLine is badly formatted: %s", line));
                }
                continue;
            }

            // When strict is false, a blank line right after the timecode instead closes the cue
            // with no text lines.
            if (strict && state == ParseState.CUE_TIMECODE && line.isEmpty()) {
                throw new Exception(String.format("Empty subtitle is not allowed in WebVTT for cue at timecode: %s", cue.getStartTime()));
            }

            if ((state == ParseState.CUE_TIMECODE || state == ParseState.CUE_TEXT) && line.isEmpty()) {
                // A blank line closes the cue, as the end of the stream does below.
                cue.setLines(parseCueLines(cueLinesBuilder.toString()));
                subtitleCueList.addCue(cue);
                cueLinesBuilder = new StringBuilder();
                state = ParseState.EMPTY_LINE;
                continue;
            }

            if (state == ParseState.CUE_TIMECODE || state == ParseState.CUE_TEXT) {
                // Text lines are kept joined with \n so that parseCueLines can split them again.
                if (cueLinesBuilder.length() > 0) {
                    cueLinesBuilder.append("\n");
                }
                cueLinesBuilder.append(line);
                state = ParseState.CUE_TEXT;
                continue;
            }

            throw new Exception(String.format("Unexpected line: %s", line));
        }

        // A cue still open at the end of the stream is added here; a trailing id with no timecode
        // is dropped.
        if (state == ParseState.CUE_TIMECODE || state == ParseState.CUE_TEXT) {
            cue.setLines(parseCueLines(cueLinesBuilder.toString()));
            subtitleCueList.addCue(cue);
        }
        return subtitleCueList;
    }

    // formatting tags are stripped, nested tags included
    public final List<String> parseCueLines(String lines) {
        StringBuilder textBuilder = new StringBuilder();

        List<String> textLines = new ArrayList<>();

        // Each character except a newline is appended, and the last three appended characters are
        // checked after every step.
        for (int i = 0, n = lines.length(); i < n; ++i) {
            char ch = lines.charAt(i);
            if (ch != '\n') {
                textBuilder.append(ch);
            }
            // characters to watch out from
            String lookBehind = textBuilder.substring(
                    Math.max(0, textBuilder.length() - 3),
                    textBuilder.length()
            );
            if (lookBehind.equals("<b>")
                    || lookBehind.equals("<u>")
                    || lookBehind.equals("<i>")
                    || lookBehind.equals("<v ")
                    || lookBehind.equals("<c.")
                    || lookBehind.equals("<c ")) {
                // An opening tag is deleted as soon as its three-character prefix is complete,
                // such as "<b>" or "<c."; the rest of a longer tag stays until its '>'.
                textBuilder = new StringBuilder(textBuilder.substring(0, textBuilder.length() - 3));
            } else if (ch == '>') {
                // For example, "Hi</b>" has lookBehind "/b>", so four characters are removed and
                // "Hi" remains; for any other '>', only the '>' itself is removed.
                int offset = lookBehind.charAt(0) == '/' ? 4 : 1;
                textBuilder = new StringBuilder(textBuilder.substring(0, textBuilder.length() - offset));
            } else if (ch != '\n' && i < n - 1) {
                continue;
            }

            // a line ends at a newline or at the end of the text; empty text before the end is skipped
            if (ch != '\n' && (textBuilder.length() == 0 || i != n - 1)) {
                continue;
            }

            // For example, "<b>Hi</b>\nthere" yields ["Hi", "there"]. A newline always closes a
            // line, even an empty one, so "a\n\nb" yields ["a", "", "b"].
            textLines.add(textBuilder.toString());
            textBuilder = new StringBuilder();
        }

        return textLines;
    }

    public final long parseTimecode(String timecode) throws Exception {
        try {
            long n1, n2, n3, n4;
            // Twelve characters means hh:mm:ss.mmm, and anything else is read as mm:ss.mmm; both
            // forms are read by fixed positions only.
            if (timecode.length() == 12) {
                n1 = Long.parseLong(timecode.substring(0, 2));  // hour
                n2 = Long.parseLong(timecode.substring(3, 5));  // minute
                n3 = Long.parseLong(timecode.substring(6, 8));  // second
                n4 = Long.parseLong(timecode.substring(9, 12)); // millisecond
                // For example, "01:02:03.004" gives 3600000 + 120000 + 3000 + 4 = 3723004.
                return n1 * 3600000 + n2 * 60000 + n3 * 1000 + n4;
            }

            n1 = Long.parseLong(timecode.substring(0, 2)); // minute
            n2 = Long.parseLong(timecode.substring(3, 5)); // second
            n3 = Long.parseLong(timecode.substring(6, 9)); // millisecond
            return n1 * 60000 + n2 * 1000 + n3;
        } catch (NumberFormatException e) {
            throw new Exception(String.format("Unable to parse time code: %s", timecode));
        }
    }

    public String stripBom(String input) {
        for (String bom : byteOrderMarks) {
            if (input.startsWith(bom)) {
                return input.substring(1);
            }
        }
        return input;
    }

    public enum ParseState {
        NONE,
        SIGNATURE,
        EMPTY_LINE,
        CUE_ID,
        CUE_TIMECODE,
        CUE_TEXT;

        /**
         * Returns a new array on each call, in declaration order, so callers may change it freely.
         */
        public static ParseState[] all() {
            return new ParseState[]{
                    ParseState.NONE,
                    ParseState.SIGNATURE,
                    ParseState.EMPTY_LINE,
                    ParseState.CUE_ID,
                    ParseState.CUE_TIMECODE,
                    ParseState.CUE_TEXT
            };
        }
    }
}
