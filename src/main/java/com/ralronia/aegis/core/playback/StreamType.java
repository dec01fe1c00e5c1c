/*
 * Lists the stream formats a prepared session can report, each with a lowercase string value;
 * PlayerDelegate chooses its player implementation from it.
 */
package com.ralronia.aegis.core.playback;

enum StreamType {
    DASH("dash"), HLSE("hlse"), H6("h6"), LIVE01("live-01"),  OPEN_URL("url");

    StreamType(String format) {
        this.value = format;
    }

    public String getValue() {
        return value;
    }

    public final String value;

    public static StreamType[] all(){
        return new StreamType[]{DASH, HLSE, H6, LIVE01, OPEN_URL};
    }
}
