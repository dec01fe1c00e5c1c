/*
 * Sends session-create requests (PUT) and session-update requests (POST) one at a time on a single
 * background HandlerThread. put and patch only parse the URL and queue a PendingRequest message.
 * handleMessage then runs on the worker and calls sendPut or sendPatch, so requests go out in the
 * order they were queued. Only the PUT path reads a "session" field from the reply and passes it
 * to the callback, or null if reading or parsing fails. Network errors are logged, not thrown to
 * callers.
 */
package com.ralronia.aegis.core.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class HttpRequestHandler implements RequestSender, Handler.Callback {

    private static final int MSG_CREATE_SESSION = 1;
    /**
     * Queued by patch, but its handler sends an HTTP POST through sendPatch.
     */
    private static final int MSG_UPDATE_SESSION = 2;

    public final HandlerThread workerThread;
    public final Handler handler;

    public HttpRequestHandler() {
        workerThread = new HandlerThread("DefaultRH:NetworkThread");
        workerThread.start();
        // Passing this as the callback makes every queued message run handleMessage on the worker
        // thread.
        handler = new Handler(workerThread.getLooper(), this);
    }

    public final String parseSession(String response) throws JSONException {
        return new JSONObject(response).getString("session");
    }

    @Override
    public void patch(final String url, final String data) throws MalformedURLException {

        // The URL is parsed on the calling thread, so a malformed URL throws straight to the
        // caller and nothing is queued.
        URL urlx = new URL(url);
        final PendingRequest pendingRequest = new PendingRequest(urlx, data, null);
        handler.obtainMessage(MSG_UPDATE_SESSION, pendingRequest).sendToTarget();
    }

    @Override
    public void put(final String url, final String data, final SessionUtils.SessionCallback callback) throws MalformedURLException {

        URL urlx  = new URL(url);
        PendingRequest pendingRequest = new PendingRequest(urlx, data, callback);
        handler.obtainMessage(MSG_CREATE_SESSION, pendingRequest).sendToTarget();
    }
    @Override
    public void close() {
        // quitSafely lets messages that are already due finish, then stops the thread; requests
        // queued after this are not sent.
        workerThread.quitSafely();
    }

    /**
     * Hook for subclasses to adjust the connection. It runs after the method and content type are
     * set and before the body is written.
     */
    public void prepareConnection(HttpURLConnection conn) {}


    public final String readBody(HttpURLConnection conn) throws IOException {
        StringBuilder out = new StringBuilder();
        InputStream is;

        // Any status from 200 to 299 reads the normal stream; anything else, such as 404, reads
        // the error stream.
        if (String.valueOf(conn.getResponseCode()).startsWith("2")) {
            is = new BufferedInputStream(conn.getInputStream());
        } else {
            is = new BufferedInputStream(conn.getErrorStream());
        }
        // Uses the platform default charset, and readLine drops line breaks, so a body of several
        // lines is joined with no separators.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String inputLine;
        while ((inputLine = reader.readLine()) != null) {
            out.append(inputLine);
        }
        is.close();
        return out.toString();
    }

    public final void invokeCallback(String session, SessionUtils.SessionCallback callback) {
        try {
            // A callback that throws is caught and logged, so it cannot end the shared worker
            // thread.
            callback.onResult(session);
        } catch (Exception e) {
            Logger.e("DefaultRH", "init callback failure " + Log.getStackTraceString(e));
        }
    }

    public final void sendPatch(URL url, String data) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        prepareConnection(conn);

        // Getting the output stream opens the connection, so every request property must be set
        // before this point.
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
        writer.write(data);
        writer.flush();
        writer.close();

        conn.connect();
        int responseCode = conn.getResponseCode();

        Logger.info("DefaultRH", "post response code = " + responseCode);
        Logger.info("DefaultRH", "response msg = " + responseCode + " " + conn.getResponseMessage());
        Logger.info("DefaultRH", "response content type = " + conn.getContentType());
        try {
            // The reply is read only to log it; a read failure is logged and does not reach the
            // caller.
            String response = readBody(conn);
            Logger.info("DefaultRH", "response = " + response);
        } catch (IOException e) {
            Logger.e("DefaultRH", Log.getStackTraceString(e));
        }
    }

    public final void sendPut(URL url, String data, SessionUtils.SessionCallback callback) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/json");
        prepareConnection(conn);

        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
        writer.write(data);
        writer.flush();
        writer.close();

        conn.connect();
        int responseCode = conn.getResponseCode();

        Logger.info("DefaultRH", "put response code = " + responseCode);
        // Without a callback the reply body is never read.
        if (callback == null) {
            return;
        }
        Logger.info("DefaultRH", "response msg = " + responseCode + " " + conn.getResponseMessage());
        Logger.info("DefaultRH", "response content type = " + conn.getContentType());

        String session;
        try {
            String response = readBody(conn);
            Logger.info("DefaultRH", "response = " + response);
            session = parseSession(response);
        } catch (IOException | JSONException e) {
            Logger.e("DefaultRH", Log.getStackTraceString(e));
            // On read or parse failure the callback gets null, so callers must handle a null
            // session.
            invokeCallback(null, callback);
            return;
        }
        invokeCallback(session, callback);

    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

            case MSG_CREATE_SESSION: {
                final PendingRequest pendingRequest = (PendingRequest) msg.obj;
                try {
                    // If sendPut throws before it reads the reply, the error is only logged and
                    // the callback is never invoked.
                    sendPut(pendingRequest.url, pendingRequest.body, pendingRequest.callback);
                } catch (IOException e) {
                    Logger.e("DefaultRH", "put err: " + Log.getStackTraceString(e));
                }
                return true;
            }

            case MSG_UPDATE_SESSION: {
                final PendingRequest pendingRequest = (PendingRequest) msg.obj;
                try {
                    sendPatch(pendingRequest.url, pendingRequest.body);
                } catch (IOException e) {
                    Logger.e("DefaultRH", "patch err: " + Log.getStackTraceString(e));
                }
                return true;
            }

            default: {
                // Returning false lets the Handler fall back to its own handleMessage for unknown
                // message codes.
                return false;
            }
        }
    }

    /**
     * One queued request; callback is null for update requests.
     */
    public static class PendingRequest {
        public URL url;
        public String body;
        public SessionUtils.SessionCallback callback;

        public PendingRequest(URL url, String body, SessionUtils.SessionCallback callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
        }
    }
}
