package com.ralronia.aegis.core.fetch;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.network.CronetEngineHolder;

/**
 * Fetches meta info
 */
public final class MetaFetcher {
	/**
	 * defines interface for receiving fetch results or errors
	 */
	public interface Listener {
		
		void onResult(Object requestTag, int statusCode, String response, long timeTaken, String url, String acceptLanguage);
		
		void onError(Object requestTag, int statusCode, String response, Throwable error, String url, String acceptLanguage);
		
		void onRetry(Object requestTag, int statusCode, String url, boolean cronet);
	
	}
	
	public Context context;
	
	public String url;
	public String acceptLanguage;
	
	public Object requestTag;
	
	public Listener listener = null;
	
	public Handler callbackHandler;
	
	public final Handler workHandler;
	
	public final HandlerThread thread;
	
	public int retryCount = 0;
	
	public long elapsedMillis = 0;

	public boolean replaceDevHost = false;
	public boolean useCronet = true;
	
	/**
	 * Sets the context
	 *
	 * @param context the context
	 */
	public MetaFetcher(Context context) {
		this.context = context;
		
		thread = new HandlerThread("MF");
		thread.start();
		workHandler = new Handler(thread.getLooper());
	}
	
	/**
	 * Fetches the data from specified url and returns the status code along with response
	 */
	public final void fetch() {
		int statusCode = -1;
		try {
			long startTime = System.currentTimeMillis();

			// A 12 000 ms connect and read timeout, also used as the target spacing between
			// retries after an HTTP failure.
			int timeout = 12 * 1000;
			// Set only after a plain-connection attempt has already failed, so the dev host is
			// rewritten to the meta host from the third attempt on.
			if (replaceDevHost) {
				url = url.replace("https://dev.videoplatform.example/api/meta/", "https://meta.videoplatform.example/api/meta/");
			}
			URL urlObj = new URL(url);

			// The Cronet setting is recorded before every attempt, so it reflects the route of the
			// latest try.
			VdoUtils.setCronetSupport(context, useCronet);
			HttpURLConnection urlConnection = (useCronet) ?
					(HttpURLConnection) CronetEngineHolder.Companion.getOrCreate(context).getEngine().openConnection(urlObj) :
					  (HttpURLConnection)urlObj.openConnection();

			urlConnection.setRequestProperty("vdo-sdk", "Aegis/1.28.11");
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Accept-Language", acceptLanguage);
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			statusCode = urlConnection.getResponseCode();
			VdoUtils.logDebug("MF", "resp code " + statusCode);
			if ( statusCode == HttpURLConnection.HTTP_OK ) {
				String resp = DataFetcher.readStream(urlConnection.getInputStream());
				try {
					VdoUtils.logDebug("MF", "resp: \n" + new JSONObject(resp).toString(2));
				} catch (JSONException | NullPointerException e) {
					VdoUtils.logDebug("MF", "resp " + resp);
				}
				startTime = System.currentTimeMillis() - startTime;
				elapsedMillis += startTime;
				postResult(statusCode, resp, elapsedMillis);
			} else {
				VdoUtils.logError("MF", "meta failed: " + statusCode);
				// Codes 400 to 404 jump straight to the limit of five, so they are reported
				// without retrying.
				if (statusCode >= 400 && statusCode <= 404) {
					retryCount = 5;
				}
				startTime = System.currentTimeMillis() - startTime;
				elapsedMillis += startTime;
				startTime = Math.max(0, timeout - startTime);
				// At most five retries, and none once the attempts have used 60 000 ms in total;
				// each pause is 12 000 ms minus the attempt's duration.
				if (retryCount < 5 && elapsedMillis < 60 * 1000) {
					// outside the 4xx/5xx range, fall back to the plain connection and then to the meta host
					if (statusCode < 400 || statusCode >= 600) {
						// A 4xx or 5xx reply keeps the current route; other codes step from Cronet
						// to the plain connection, then also to the meta host.
						if (!useCronet) replaceDevHost = true;
						useCronet = false;
					}
					postRetry(statusCode, url, useCronet);
					retryCount++;
					Thread.sleep(startTime);
					fetch();
				} else {
					String err = DataFetcher.readStream(urlConnection.getErrorStream());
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
		// Any exception is retried at once with the same route fallback, up to five times, without
		// sleeping.
		if(retryCount < 5) {
			postRetry(statusCode, url, useCronet);
			retryCount++;
			if (!useCronet) replaceDevHost = true;
			useCronet = false;
			fetch();
			VdoUtils.logError("MF", "error: " + e + "\n" + Log.getStackTraceString(e));
		} else {
			VdoUtils.logError("MF", "error: " + e + "\n" + Log.getStackTraceString(e));
			postError(statusCode, null, e);
		}
	}
	
	/**
	 * This method is invoked when fetch() succeeds
	 *
	 * @param statusCode resp code of the http request
	 * @param response response of the http request
	 */
	public final void deliverResult(int statusCode, String response, long timeTaken) {
		synchronized (MetaFetcher.this) {
			if (listener != null)
				listener.onResult(requestTag, statusCode, response, timeTaken, url, acceptLanguage);
		}
	}
	
	/**
	 * This method is invoked before fetch() is retried
	 *
	 * @param statusCode resp code of the http request
	 * @param response url of the http request
	 */
	public final void deliverRetry(int statusCode, String response, boolean cronet) {
		synchronized (MetaFetcher.this) {
			if (listener != null)
				listener.onRetry(requestTag, statusCode, response, cronet);
		}
	}
	
	/**
	 * This method is invoked when fetch() fails
	 *
	 * @param statusCode resp code of the http request
	 * @param response response of the http request
	 */
	public final void deliverError(int statusCode, String response, Throwable e) {
		synchronized (MetaFetcher.this) {
			if (listener != null)
				listener.onError(requestTag, statusCode, response, e, url, acceptLanguage);
		}
	}
	
	/**
	 * Submits a request for data fetch
	 *
	 * @param url the url from where data is to be fetched
	 * @param tag identifier for this request for returning the result in callback
	 * @param listener the listener to invoke on callbacks
	 */
	public synchronized void request(String url, String acceptLanguage, Object tag, Listener listener) {
		callbackHandler = new Handler(Looper.myLooper());
		this.url = url;
		// A null acceptLanguage falls back to the device default, so the header is always set.
		this.acceptLanguage = (acceptLanguage == null) ? DrmHelper.defaultLanguage(context) : acceptLanguage;
		this.requestTag = tag;
		this.listener = listener;
		workHandler.post(this::run);
	}

	public final void run() {
		// Each request starts with no retries used, no time spent and the first route.
		retryCount = 0;
		elapsedMillis = 0;
		replaceDevHost = false;
		useCronet = true;
		try {
			fetch();
		} catch (RuntimeException e) {
			VdoUtils.logError("MF", Log.getStackTraceString(e));
			postError(-1, null, e);
		}
	}
	
	public final void postResult(int statusCode, String response, long timeTaken) {
		callbackHandler.post(()-> deliverResult(statusCode, response, timeTaken));
	}
	
	public final void postError(int statusCode, String response, Throwable e) {
		callbackHandler.post(()-> deliverError(statusCode, response, e));
	}
	
	public final void postRetry(int statusCode, String response, boolean cronet) {
		callbackHandler.post(()-> deliverRetry(statusCode, response, cronet));
	}
	
	/**
	 * Clearing the listener under the lock drops callbacks still queued; quit() stops the worker,
	 * so this instance cannot serve further requests.
	 */
	public synchronized void stop() {
		listener = null;
		thread.quit();
	}
}
