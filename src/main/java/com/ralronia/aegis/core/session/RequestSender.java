package com.ralronia.aegis.core.session;

import java.net.MalformedURLException;

/**
 * Sends the requests of one analytics session: put opens the session and hands its id to the
 * callback, patch posts a JSON Patch batch.
 */
interface RequestSender {

    /**
     * data is the JSON request body; for patch it is a JSON Patch array.
     */
    void patch(String url, String data) throws MalformedURLException;

    void put(String url, String data, SessionUtils.SessionCallback callback) throws MalformedURLException;

    void close();
}
