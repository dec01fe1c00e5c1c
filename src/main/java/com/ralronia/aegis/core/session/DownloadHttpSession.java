/*
 * Variant of HttpRequestHandler whose prepareConnection sets a Session-Type request header with
 * the value download on each connection it is given, tagging requests as download sessions.
 */
package com.ralronia.aegis.core.session;

import java.net.HttpURLConnection;

public class DownloadHttpSession extends HttpRequestHandler {

    // custom header to indicate session type as download
    private static final String SESSION_TYPE_HEADER= "Session-Type";
    private static final String DOWNLOAD = "download";

    @Override
    public void prepareConnection(HttpURLConnection connection) {
        connection.setRequestProperty(SESSION_TYPE_HEADER, DOWNLOAD);
    }
}
