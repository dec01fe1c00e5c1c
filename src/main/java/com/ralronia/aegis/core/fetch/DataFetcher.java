package com.ralronia.aegis.core.fetch;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralronia.aegis.core.dash.VdoUtils;

/** Fetches data */
public final class DataFetcher {
    /**
     * defines interface for receiving fetch results or errors
     */
    public interface ResultListener {

        void onResult(Object requestTag, int statusCode, String response);

        void onResultWithTime(Object requestTag, int statusCode, String response, long timeTaken, String url);

        void onError(Object requestTag, int statusCode, String response, Throwable error, String url);
    }

    public final Context context;

    public String url;

    public Object requestTag;

    public enum HttpMethod {
        POST("POST"), GET("GET");

        public final String value;

        HttpMethod(String value) {
            this.value = value;
        }

        public static String getValue(HttpMethod method) {
            return method.value;
        }

        public static HttpMethod[] allValues() {
            return new HttpMethod[]{POST, GET};
        }
    }
    
    public HttpMethod method;

    public ResultListener listener = null;

    public Handler callbackHandler;

    public final Handler workHandler;

    public final HandlerThread thread;

    public int retryCount = 0;

    public long elapsedMillis = 0;

    /**
     * Sets the context
     *
     * @param context the context
     */
    public DataFetcher(Context context) {
        this.context = context;
        // Each instance starts its own background thread for all its requests; it is not quit
        // here, so a caller that makes one request per instance quits it (LanguageFetcher).
        thread = new HandlerThread("DF");
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    /**
     * Reads the stream and converts it into string; lines are joined without their line breaks,
     * so "a\nb" becomes "ab".
     *
     * @param stream the input stream
     * @return the content of the stream, or null when there is no stream (an error reply
     *         without a body)
     * @throws IOException if reading the stream fails
     */
    public static String readStream(InputStream stream) throws IOException {
        if (stream == null) return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line);
        reader.close();
        return sb.toString();
    }

    /**
     * Fetches the data from specified url and returns the status code along with
     * response
     */
    public final void fetch() {
        int statusCode = -1;
        try {
            long startTime = System.currentTimeMillis();
            // A 30 000 ms connect and read timeout, also used as the target spacing between
            // retries after an HTTP failure.
            int timeout = 30 * 1000;
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setRequestProperty("vdo-sdk", "Aegis/1.28.11");
            urlConnection.setRequestMethod(HttpMethod.getValue(method));
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            statusCode = urlConnection.getResponseCode();
            VdoUtils.logDebug("DF", "resp code " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                String resp = readStream(urlConnection.getInputStream());
                try {
                    // pretty print json
                    VdoUtils.logDebug("DF", "resp: \n" + new JSONObject(resp).toString(2));
                } catch (JSONException | NullPointerException e) {
                    VdoUtils.logDebug("DF", "resp " + resp);
                }
                // elapsedMillis accumulates across retries, so the reported time covers every
                // attempt, not just the last one.
                startTime = System.currentTimeMillis() - startTime;
                elapsedMillis += startTime;
                postResult(statusCode, resp, elapsedMillis);
            } else {
                VdoUtils.logError("DF", "Data failed: " + statusCode);
                // Codes 400 to 404 push retryCount to the limit, so these client errors are
                // reported at once without a retry.
                if (statusCode >= 400 && statusCode <= 404) {
                    retryCount = 2;
                }
                startTime = System.currentTimeMillis() - startTime;
                elapsedMillis += startTime;
                // Sleep tops the attempt up to the timeout: an attempt that took 4 000 ms waits 26
                // 000 ms before retrying.
                startTime = Math.max(0, timeout - startTime);
                // At most two retries, and none once the attempts have used 60 000 ms in total.
                if (retryCount < 2 && elapsedMillis < 60 * 1000) {
                    postRetry(statusCode, url);
                    retryCount++;
                    Thread.sleep(startTime);
                    // Retries recurse on the worker thread, so the original call only returns
                    // after the last attempt.
                    fetch();
                } else {
                    // The error body is read only when giving up; retryCount is reset so a later
                    // request on this instance starts fresh.
                    String err = readStream(urlConnection.getErrorStream());
                    postError(statusCode, err, null);
                    retryCount = 0;
                }
            }
        } catch (Exception e) {
            handleError(statusCode, e);
        }
    }

    /**
     * This method is invoked when fetch() fails
     *
     * @param statusCode resp code of the http request
     */
    public final void handleError(int statusCode, Exception e) {
        // Exceptions retry immediately without the sleep used for HTTP failures, sharing the same
        // limit of two.
        if (retryCount < 2) {
            postRetry(statusCode, url);
            retryCount++;
            fetch();
            VdoUtils.logError("DF", "error: " + e + "\n" + Log.getStackTraceString(e));
        } else {
            VdoUtils.logError("DF", "error: " + e + "\n" + Log.getStackTraceString(e));
            postError(statusCode, null, e);
        }
    }

    /**
     * This method is invoked before fetch() is retried
     *
     * @param statusCode resp code of the http request
     * @param response   url of the http request
     */
    public final void deliverResult(ResultListener listener, Object requestTag, int statusCode, String response) {
        // Delivery runs on the requesting thread's looper, to the listener and tag of the request
        // that posted it.
        if (listener != null) {
            listener.onResult(requestTag, statusCode, response);
        }
    }

    /**
     * This method is invoked when fetch() succeeds
     *
     * @param statusCode resp code of the http request
     * @param response   response of the http request
     */
    public final void deliverTimedResult(ResultListener listener, Object requestTag, String url, int statusCode, String response, long timeTaken) {
        if (listener != null) {
            listener.onResultWithTime(requestTag, statusCode, response, timeTaken, url);
        }
    }

    /**
     * This method is invoked when fetch() fails
     *
     * @param statusCode resp code of the http request
     * @param response   response of the http request
     */
    public final void deliverError(ResultListener listener, Object requestTag, String url, int statusCode, String response, Throwable e) {
        if (listener != null) {
            listener.onError(requestTag, statusCode, response, e, url);
        }
    }

    /**
     * Submits a request for data fetch
     *
     * @param url        the url from where data is to be fetched
     * @param method     the http method of the request
     * @param tag        identifier for this request for returning the result in callback
     * @param listener   the listener to invoke on callbacks
     */
    public synchronized void request(String url, HttpMethod method, Object tag, ResultListener listener) {
        // Callbacks go to the looper of the thread calling request(); calling from a thread
        // without a looper leaves the handler unusable.
        Handler handler = new Handler(Looper.myLooper());
        // One worker thread means requests on the same instance run one after another; each run
        // sets the fields of its own request when it starts.
        workHandler.post(() -> {
            callbackHandler = handler;
            this.url = url;
            this.method = method;
            this.requestTag = tag;
            this.listener = listener;
            run();
        });
    }

    public final void run() {
        // Each request starts with no retries used and no time spent.
        retryCount = 0;
        elapsedMillis = 0;
        try {
            fetch();
        } catch (RuntimeException e) {
            VdoUtils.logError("DF", Log.getStackTraceString(e));
            postError(-1, null, e);
        }
    }

    /**
     * Retry notifications are delivered through onResult with the url passed in place of the
     * response.
     */
    public final void postRetry(int statusCode, String response) {
        ResultListener listener = this.listener;
        Object requestTag = this.requestTag;
        callbackHandler.post(() -> deliverResult(listener, requestTag, statusCode, response));
    }

    public final void postResult(int statusCode, String response, long timeTaken) {
        ResultListener listener = this.listener;
        Object requestTag = this.requestTag;
        String url = this.url;
        callbackHandler.post(() -> deliverTimedResult(listener, requestTag, url, statusCode, response, timeTaken));
    }

    public final void postError(int statusCode, String response, Throwable e) {
        ResultListener listener = this.listener;
        Object requestTag = this.requestTag;
        String url = this.url;
        callbackHandler.post(() -> deliverError(listener, requestTag, url, statusCode, response, e));
    }
}
