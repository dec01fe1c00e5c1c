/*
 * Callback for a subtitle lookup: found cues arrive through onSubtitlesFound, and a failure
 * arrives through onError with one of the Error values.
 */
package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

public interface SubtitleSearchListener {

    void onError(Error error);

    void onSubtitlesFound(List<SubtitleCue> subtitles);

    enum Error {
        NETWORK_ERROR,
        UNABLE_TO_PARSE_CAPTION_FILE,
        CAPTION_NOT_SELECTED,
        INVALID_FILE_URL;

        /**
         * Returns a fresh array on each call, in declaration order.
         */
        public static Error[] all() {
            return new Error[]{
                NETWORK_ERROR,
                UNABLE_TO_PARSE_CAPTION_FILE,
                CAPTION_NOT_SELECTED,
                INVALID_FILE_URL
            };
        }
    }
}
