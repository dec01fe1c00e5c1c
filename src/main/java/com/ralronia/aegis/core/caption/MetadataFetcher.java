/*
 * Runs a single HTTP GET on its own handler thread and hands the result to a listener on the
 * thread that called start. start records the caller's Looper, the url, the tag and the listener,
 * then posts fetch to the worker. fetch reports through notifySuccess or notifyError, and each of
 * these posts back to callbackHandler. Delivery locks the instance, the same lock that start and
 * stop hold, so once stop clears the listener, callbacks still queued do nothing.
 */
package com.ralronia.aegis.core.caption;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.core.fetch.DataFetcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class MetadataFetcher {

    public interface MetadataListener {
        void onSuccess(Object callbackTag, int status, String metadata);
        void onError(Object callbackTag, int status, String content, Throwable ex);
    }

    // not immutable
    public MetadataListener listener = null;

    public Object callbackTag;

    public String url;

    public final Handler workerHandler;
    public Handler callbackHandler;
    public final HandlerThread workerThread;

    public MetadataFetcher() {
        workerThread = new HandlerThread("MF");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public final void fetch() {
        // Stays -1 when the request fails before a response code arrives, so onError then receives
        // -1.
        int status = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("vdo-sdk", "Aegis/1.28.11");
            conn.setRequestMethod("GET");
            status = conn.getResponseCode();
            // Only 200 counts as success, so another 2xx such as 204 is reported through onError.
            if (status == HttpURLConnection.HTTP_OK) {
                notifySuccess(status, DataFetcher.readStream(conn.getInputStream()));
            } else {
                Log.e("MF", "meta failed: " + status);
                // read status and error content
                String errContent = DataFetcher.readStream(conn.getErrorStream());
                notifyError(status, errContent, null);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e("MF", "error: " + e + "\n" + Log.getStackTraceString(e));
            notifyError(status, null, e);
        }
    }

    public final void notifySuccess(final int status, final String metadata) {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Holding the same lock as stop means a listener cleared by stop cannot be called
                // after stop returns.
                synchronized (MetadataFetcher.this) {
                    if (listener != null) {
                        listener.onSuccess(callbackTag, status, metadata);
                    }
                }
            }
        });
    }

    public final void notifyError(final int status, final String content, final Throwable ex) {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MetadataFetcher.this) {
                    if (listener != null) {
                        listener.onError(callbackTag, status, content, ex);
                    }
                }
            }
        });
    }

    public synchronized void start(String url, Object callbackTag, MetadataListener metadataListener) {
        // Callbacks go to the Looper of the calling thread, so start must be called from a thread
        // that has a Looper.
        this.callbackHandler = new Handler(Looper.myLooper());
        this.url = url;
        this.callbackTag = callbackTag;
        this.listener = metadataListener;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch();
                } catch (RuntimeException e) {
                    Log.e("MF", Log.getStackTraceString(e));
                    notifyError(-1, null, e);
                }
            }
        });
    }

    public synchronized void stop() {
        listener = null; // useful in case of handler queue is not empty
        // quit drops messages still pending, so a fetch that is queued but not yet running never
        // runs. A fetch already in progress finishes, but stop has cleared its listener.
        workerThread.quit();
    }

}
