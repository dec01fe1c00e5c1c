/*
 * Names where a token comes from: SDK, SERVER, CLIENT or NONE, each carrying its own name as its
 * string value.
 */
package com.ralronia.aegis.core.playback;

enum TokenSource {
     SDK("SDK"), SERVER("SERVER"), CLIENT("CLIENT"), NONE("NONE");

     TokenSource(String token) {
        this.value = token;
    }

    public String getValue() {
        return value;
    }

    public final String value;

    public static TokenSource[] all(){
        return new TokenSource[]{SDK, SERVER, CLIENT, NONE};
    }
}
