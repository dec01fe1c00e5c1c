/*
 * Turns a media request into a player init spec: it finds metadata in a download, the local
 * database, a cached copy, a built-in default or a network fetch, picks a stream type and hands
 * the result to the Callback. prepare must run first; it builds encodedParams, looks up downloads,
 * builds requestConfig and the analytics session, reports CDM info on a worker thread, then calls
 * loadMetaOrPlay. Each metadata source leads to processSpec, which prepares language data, records
 * session info, posts onUrlReady and resolves the stream type on a worker thread. resolveTech
 * posts dispatchSpec to the main looper, which calls onSpecReady. Failures go through
 * reportResult, and the released flag set by release stops the pipeline at its guarded steps.
 */
package com.ralronia.aegis.core.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.dash.AegisPrefs;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download.DownloadTracker;
import com.ralronia.aegis.core.download.DownloadUtil;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.LanguageFetcher;
import com.ralronia.aegis.core.fetch.LanguageInfo;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.fetch.MetaFetcher;
import com.ralronia.aegis.core.fetch.PlayerConfig;
import com.ralronia.aegis.core.fetch.PlayerSettings;
import com.ralronia.aegis.core.network.DictionaryProvider;
import com.ralronia.aegis.core.params.AuthParams;
import com.ralronia.aegis.core.prefs.SessionPrefs;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.core.session.SessionRegistry;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

// Processes a configuration spec into a player init spec for the player.
public final class LoadSpecPreparer implements MetaFetcher.Listener {


	public final Context context;
	public final VdoInitParams initParams;
	/**
	 * Created in prepare and read through isActive by resolveTech and onSpecReady, so those must
	 * not run before prepare.
	 */
	public LoadState requestConfig;

	public final boolean alreadyPlaying;
	public final PlaybackState playbackState;
	public final String mediaId;
	public final DbAdapter offlineStore;
	public final Callback callback;

	public final MetaFetcher metaFetcher;

	// status
	public boolean released;
	/**
	 * The retry receiver replays the pipeline only while this is zero; every later retry broadcast
	 * is reported as an error instead.
	 */
	public int retryCount;
	/**
	 * Result of buildParams in prepare (the session id or the decoded video id); used both as the
	 * download key and as the content id for metadata lookup.
	 */
	public String encodedParams;
	/**
	 * Passed back unchanged with onSpecReady and onLoadError so the caller can match results to
	 * its prepare call.
	 */
	public Object callbackTag;
	/**
	 * Looked up or created in prepare; processSpec reads its sessionId, so it must be set before
	 * any metadata is processed.
	 */
	public AnalyticsSink drmSession;
	/**
	 * Set as a side effect of checkDownload or hasDownload; when non-null, metadata, annotation
	 * code and key set id are read from its request data instead of the database.
	 */
	public Download download;
	/**
	 * Set by checkDownload when the download is marked saved offline or has no key set id;
	 * getOfflineKeySpec then returns an empty JSON object.
	 */
	public boolean hasNoOfflineKeys;
	/**
	 * Last metadata string used; the retry receiver reprocesses it instead of loading again.
	 */
	public String metaJson;
	public String metaUrl;
	/**
	 * Bound to the main looper; release clears its queue, which drops spec and URL posts still
	 * pending from this handler.
	 */
	public Handler mainHandler;

	public LoadSpecPreparer(Context context, String mediaId, VdoInitParams initParams,
			PlaybackState playbackState, boolean alreadyPlaying, DbAdapter dbAdapter,
			Callback callback) {
		this.context = context;
		this.initParams = initParams;
		this.alreadyPlaying = alreadyPlaying;
		this.playbackState = playbackState;
		this.mediaId = mediaId;
		this.offlineStore = dbAdapter;
		this.callback = callback;

		download = null;
		hasNoOfflineKeys = false;
		released = false;
		retryCount = 0;
		mainHandler = new Handler(Looper.getMainLooper());
		metaFetcher = new MetaFetcher(context);
		// The receiver stays registered until release unregisters it, so release must be called
		// once this object is no longer needed.
		LocalBroadcastManager.getInstance(context).registerReceiver(retryReceiver, new IntentFilter("vdo-action-retry-playback"));
	}

	// Returns reload necessity status
	public static boolean needsReload(LanguageInfo l1, LanguageInfo l2) {
		// True when no stored language exists, when locales differ ignoring case, or when display
		// names differ; for example stored "en" and new "EN" with the same display name gives
		// false. l2 must be non-null since it is dereferenced in every case.
		return (l1 == null && !VdoUtils.isNullOrEmpty(l2.getDisplayName()))
			|| (l1 == null || !l2.getLocale().equalsIgnoreCase(l1.getLocale())
			|| !Objects.equals(l2.getDisplayName(), l1.getDisplayName()));
	}

	// True if the download's stored data marks it as saved offline
	public boolean isSavedOffline(Download download) {
		// A parse failure is logged and treated like a missing flag, so the method returns false
		// rather than throwing.
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(new String(download.request.data, Charsets.UTF_8));
		} catch (JSONException e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
		}
		boolean savedOffline = false;
		if (jsonObject != null) {
			savedOffline = jsonObject.optBoolean("saved_offline", false);
		}
		return savedOffline;
	}

	/**
	 * Listens for the local retry broadcast registered in the constructor; it runs on the main
	 * thread, as local broadcasts are delivered there.
	 */
	public final BroadcastReceiver retryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isReleased(LoadSpecPreparer.this)) {
				return;
			}
			// The first retry bumps the count before replaying, so a retry broadcast sent while
			// the replay runs already takes the error path.
			if (getRetryCount(LoadSpecPreparer.this) == 0) {
				incrementRetryCount(LoadSpecPreparer.this);
				// Reprocess metadata already in hand; only when none was received does it start
				// over from loadMetaOrPlay with the same content id and external tag.
				if (getMeta(LoadSpecPreparer.this) != null) {
					processSpecAsync(LoadSpecPreparer.this, getMeta(LoadSpecPreparer.this), null);
				} else {
					loadSpec(LoadSpecPreparer.this, getEncodedParams(LoadSpecPreparer.this), getInitParams(LoadSpecPreparer.this).externalTag);
				}
			} else {
				// Later retries forward the broadcast's error extra; if that extra is absent,
				// reportResult gets null and only sends its event, with no callback.
				final PlaybackError error = (PlaybackError) intent.getSerializableExtra("error");
				reportError(LoadSpecPreparer.this, error, null);
			}
		}
	};

	/**
	 * Runs on the worker thread posted by prepare; device DRM properties and secure decoders are
	 * sent only for a fresh start, and any failure is logged and ignored.
	 */
	public final void initCdm() {
		try {
			if (!alreadyPlaying) {
				PlaybackEvents.sendWidevineInfo(drmSession, VdoUtils.getDrmProperties());

				PlaybackEvents.sendDecoderInfo(drmSession, VdoUtils.getSecureDecoders());
			}
		} catch (Exception e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
		}
	}

	/**
	 * Runs on the main looper through dispatchSpec; it gathers start position, caption, tracks,
	 * speed and play-when-ready, adds the offline key spec when needed and hands one InitConfig to
	 * the callback.
	 */
	public void onSpecReady(StreamType streamType, String jsonString, String annotationCode) {
		if (!alreadyPlaying) {
			try {
				PlaybackEvents.sendTech(drmSession, streamType.getValue());
			} catch (Exception e) {
				VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
			}
		}

		PlayerOption chosenOption = null;
		String integrityCloudId = null;
		try {
			// On a parse failure both the chosen option and the integrity id stay null, and the
			// spec is still delivered.
			MediaMetadata2 config = new MediaMetadata2(jsonString);
			chosenOption = config.buildPlayerOption(initParams.sessionId, initParams.headers);
			integrityCloudId = config.getExtra();
		} catch (JSONException e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
		}

		boolean playWhenReady = initParams.useCache;
		float speed = 1.0f;
		String captionLanguage = null;
		int contentPosition = 0;
		Track[] tracks = null;
		// A previous playback state wins over all defaults; its long position is truncated to int
		// by the cast.
		if (playbackState != null) {
			contentPosition = (int) playbackState.position;
			captionLanguage = playbackState.title;
			tracks = playbackState.tracks;
			speed = playbackState.speed;
			playWhenReady = playbackState.secure;
		} else {
			if (chosenOption != null) {
				// The do-while(false) body runs exactly once; a player option without a player
				// config throws NullPointerException out of this method.
				do {
					PlayerConfig pconfig = chosenOption.getPlayerConfig();
					Objects.requireNonNull(pconfig);
					PlayerSettings option = pconfig.getSettings();
					if (option != null && Boolean.TRUE.equals(option.getSpeedControlEnabled())) {
						// Any offered speed closer than 1023 replaces the start value, so the
						// first offered speed is always taken before narrower matches.
						double diff = 1023;
						float prefSpeed = SessionPrefs.getInstance().getSpeed(context);


						// pick the offered speed closest to the saved preference
						for (Double dir : option.getSpeedOptions()) {
							// Strict less-than keeps the earlier option on ties; with a saved 1.3
							// and options 1.25 and 1.5, the diffs are 0.05 and 0.2, so 1.25 is
							// chosen.
							double runningDiff = dir - prefSpeed;
							if (Math.abs(runningDiff) < diff) {
								diff = Math.abs(runningDiff);
								speed = dir.floatValue();
							}
						}
					}
				} while (false);
			}
		}

		String offlineKeySpec = null;

		// Offline key data is built only for DASH while requestConfig is active; other stream
		// types pass a null key spec.
		boolean dashActive = StreamType.DASH == streamType && requestConfig.isActive();
		if (dashActive) {
			try {
				if (download == null) {
					// Without a download object the key set id and manifest path come from the
					// database, otherwise from the download itself.
					offlineKeySpec = buildOfflineEntry(offlineStore, initParams.sessionId);
				} else {
					offlineKeySpec = getOfflineKeySpec();
				}
			} catch (JSONException | SQLiteException | IllegalStateException e) {
				VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
				reportException(e, jsonString);
				return;
			}
		}

		final PlaybackHost.InitConfig initSpec = new PlaybackHost.InitConfig(initParams, jsonString, contentPosition, captionLanguage, tracks, null, annotationCode, offlineKeySpec, download, requestConfig, speed, playWhenReady, alreadyPlaying, mediaId, integrityCloudId, StreamType.OPEN_URL.equals(streamType));
		callback.onSpecReady(callbackTag, initSpec, streamType, drmSession);
	}

	/**
	 * Posted to the main looper from fetchMetaInBackground when no offline metadata was found; a
	 * null exception there means the lookup returned nothing.
	 */
	public final void handleError(Exception e) {
		if (released) {
			return;
		}
		reportOfflineFailure(e);
	}

	/**
	 * Wraps any exception as code 6102, keeping its class name and message in the load error.
	 */
	public final void reportException(Exception e, String jsonString) {
		String simpleName = e.getClass().getSimpleName();
		LoadError loadError = new LoadError(simpleName, -1, null, e.getMessage());
		reportResult(new PlaybackError(6102, ErrorMessages.getMessage(6102), loadError), jsonString);
	}

	public final void reportUnsupportedTech(String jsonString) {
		VdoUtils.logError("LoadSpecPreparer", "not supported");
		LoadError loadError = new LoadError("UnsupportedTech", -1, null, null);
		reportResult(new PlaybackError(1220, ErrorMessages.getMessage(1220), loadError), jsonString);
	}

	/**
	 * The released check is needed because fetchMetaInBackground posts through its own handler,
	 * which release does not clear.
	 */
	public final void dispatchLoaded(final String serverSpec, final String extras) {
		if (!released) {
			processSpec(serverSpec, extras);
		}
	}

	/**
	 * getString throws JSONException when the download data lacks annotationCode; with no download
	 * the result is null.
	 */
	public final String getAnnotationCode() throws JSONException {
		JSONObject jsonObject = null;
		if (download != null) {
			jsonObject = new JSONObject(new String(download.request.data, Charsets.UTF_8));
		}
		return jsonObject != null ? jsonObject.getString("annotationCode") : null;
	}

	/**
	 * Runs on the worker thread from loadOnBackground; it reads offline metadata and annotation
	 * code from the database or the download, then posts the outcome to the main looper.
	 */
	public final void fetchMetaInBackground(String mediaId) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		String dssMeta = null;
		Exception failure = null;
		String annotationCode = null;
		try {
			if (download == null) {
				dssMeta = offlineStore.getDssMeta(mediaId);
				annotationCode = offlineStore.getAnnotationCode(mediaId);
			} else {
				dssMeta = getDlspec();
				annotationCode = getAnnotationCode();
			}
			VdoUtils.logDebug("LoadSpecPreparer", "got : " + dssMeta);
		} catch (Exception e) {
			failure = e;
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
		}

		// Metadata that is null without an exception still goes to handleError, which reports it
		// as 4102.
		if (dssMeta != null) {
			String finalDssMeta = dssMeta;
			String finalAnnotationCode = annotationCode;
			mainHandler.post(() -> dispatchLoaded(finalDssMeta, finalAnnotationCode));
		} else {
			Exception finalFailure = failure;
			mainHandler.post(() -> handleError(finalFailure));
		}
	}


	/**
	 * Runs on the worker thread posted by processSpec. Offline eligibility gives OPEN_URL first,
	 * an active requestConfig gives DASH next, and only otherwise are the metadata techs examined;
	 * errors reported here reach the callback on this worker thread.
	 */
	public final void resolveTech(final String jsonString, final String extras) {
		StreamType streamType;
		if (VdoUtils.isOfflineEligible(initParams)) {
			streamType = StreamType.OPEN_URL;
		} else if (requestConfig.isActive()) {
			streamType = StreamType.DASH;
		} else {
			try {
				MediaMetadata2 config = new MediaMetadata2(jsonString);

				if (config.getTechs().length == 0) {
					reportEmptyTech(jsonString);
					return;
				}
				streamType = chooseTech(config, initParams.preferredLanguages, initParams.otp);
			} catch (JSONException e) {
				VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
				if (!VdoUtils.isOfflineEligible(initParams)) {
					reportTechFailure(e, jsonString);
				}
				return;
			}
		}
		// chooseTech returns null when nothing fits, including a JWT token with hlse, which ends
		// in the unsupported-tech error 1220.
		if (streamType == null) {
			reportUnsupportedTech(jsonString);
			return;
		}
		StreamType finalStreamType = streamType;
		// The chosen type is handed back to the main looper so onSpecReady and the callback run
		// there.
		mainHandler.post(() -> dispatchSpec(finalStreamType, jsonString, extras));
	}

	/**
	 * The released check drops a spec that arrives after release even if its post escaped the
	 * cleared queue.
	 */
	public final void dispatchSpec(StreamType streamType, String jsonString, String annotationCode) {
		if (!released) {
			onSpecReady(streamType, jsonString, annotationCode);
		}
	}

	/**
	 * Download data holds a dlspec string that is itself JSON; the value returned is its dss.meta
	 * entry, and a missing key in either level throws JSONException.
	 */
	public final String getDlspec() throws JSONException {
		JSONObject jsonObject = null;
		String string = null;
		if (download != null) {
			jsonObject = new JSONObject(new String(download.request.data, Charsets.UTF_8));
		}


		if (jsonObject != null) {
			string = jsonObject.getString("dlspec");
		}
		if (string != null) {
			return new JSONObject(string).getString("dss.meta");
		}
		return null;
	}

	public final void notifyUrlReady(String spec) {
		callback.onUrlReady(spec);
	}

	/**
	 * Steps run in order: language data, session info event, onUrlReady post, database insert,
	 * then tech resolution on a new worker thread. Failures in the first two steps are logged and
	 * do not stop the rest.
	 */
	public final void processSpec(final String jsonString, final String extras) {
		try {
			MediaMetadata2 config = new MediaMetadata2(jsonString);

			LanguageInfo meta = config.getLanguage();
			LanguageInfo fileMeta = AegisPrefs.getInstance(context).loadLanguage(meta.getLocale());
			// Fetch a fresh language when the stored one is missing or differs; otherwise load the
			// dictionary for the stored locale.
			if (needsReload(fileMeta, meta)) {
				new LanguageFetcher(context).fetch(config.getLanguage());
			} else {
				DictionaryProvider.getInstance(context).loadDictionary(context, null, fileMeta.getLocale());
			}
		} catch (Exception e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
		}

		try {
			prepareCdm(drmSession, jsonString, initParams);
		} catch (Exception e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
		}

		mainHandler.post(() -> notifyUrlReady(jsonString));
		// drmSession must be non-null here, as its sessionId is read; the metadata and extras are
		// stored under the request's session id.
		DbAdapter.getInstance(context).insertMediaItemDetail(this.initParams.sessionId, drmSession.sessionId, jsonString, extras);

		// A new thread is started per call; quitSafely right after the post still lets the queued
		// resolveTech run before the looper ends.
		HandlerThread thread = new HandlerThread("bgThread");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		handler.post(() -> resolveTech(jsonString, extras));
		thread.quitSafely();
	}


	/**
	 * With no offline keys the spec is an empty JSON object; otherwise the download's key set id
	 * is Base64 encoded with default flags and placed under ext_k, with an empty ext_manf, unlike
	 * buildOfflineEntry.
	 */
	public final String getOfflineKeySpec() throws JSONException {
		String jsonString = null;
		if (hasNoOfflineKeys) {
			return new JSONObject().toString();
		} else {
			String keySetId
					= Base64.encodeToString(download.request.keySetId, 0);
			if (keySetId == null) {
				throw new IllegalStateException("Invalid entry");
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ext_manf", "");
			jsonObject.put("ext_kt", "ksid");
			jsonObject.put("ext_k", keySetId);
			jsonString = jsonObject.toString();
			return jsonString;
		}
	}

	/**
	 * Same one-task worker thread pattern as processSpec; the thread ends after
	 * fetchMetaInBackground completes.
	 */
	public final void loadOnBackground(String mediaId) {
		HandlerThread thread = new HandlerThread("LoadSpecPreparer");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		handler.post(() -> fetchMetaInBackground(mediaId));
		thread.quitSafely();
	}

	/**
	 * The flag is set first so callbacks that still arrive during teardown find it and stop.
	 */
	public void release() {
		released = true;
		LocalBroadcastManager.getInstance(context).unregisterReceiver(retryReceiver);
		metaFetcher.stop();
		mainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The response is kept in metaJson so a retry can reprocess it without another fetch.
	 */
	@Override
	public void onResult(Object tag, int statusCode, String jsonResponse, long requestTime,
			String url, String responseString) {
		VdoUtils.logDebug("LoadSpecPreparer", "received");
		metaJson = jsonResponse;
		metaUrl = url;
		PlaybackEvents.sendMetaLoadDuration(drmSession, requestTime);
		if (!released) {
			processSpec(jsonResponse, null);
		}
	}

	@Override
	public void onError(Object tag, int statusCode, String responseBody, Throwable error,
			String url, String extras) {
		VdoUtils.logError("LoadSpecPreparer", "not received " + (error != null ? error.toString() : ""));
		if (!released) {
			reportMetaFailure(statusCode, responseBody, error, url);
		}
	}

	/**
	 * The pair holds (download exists, license expired). Content with no offline keys is reported as
	 * (true, false), since it has no license to expire. A null id or any failure gives (false,
	 * false).
	 */
	public final synchronized Pair<Boolean, Boolean> checkDownload(String contentId, Context context) {
		// Also sets download and hasNoOfflineKeys as side effects, which later steps of prepare
		// and onSpecReady depend on.
		Boolean isDownload = Boolean.FALSE;
		if (contentId == null) {
			return new Pair<>(isDownload, isDownload);
		}
		DownloadTracker tracker = DownloadUtil.getDownloadNotifier(context);
		try {
			download = tracker.getDownload(contentId);
			if (download == null) {
				return new Pair<>(isDownload, isDownload);
			}
			// A download of clear media started in secure mode holds no key set id either.
			hasNoOfflineKeys = isSavedOffline(download) || download.request.keySetId == null;
			if (hasNoOfflineKeys) {
				return new Pair<>(Boolean.TRUE, Boolean.FALSE);
			}
			// Only downloads that hold a key set id reach the license expiry check.
			boolean expiredStatus = DownloadStatus.fromDownload(download).isLicenseExpired(context);
			return new Pair<>(Boolean.TRUE, expiredStatus);
		} catch (Exception e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
			DbAdapter dbAdapter = DbAdapter.getInstance(context);
			// Failures are recorded as crashes in the database and then reported as no download.
			dbAdapter.recordCrash(e, null, true);
		}
		return new Pair<>(isDownload, isDownload);
	}

	/**
	 * 5xx gives 5123, 404 gives 5135 with the server's message, other 4xx give 5122; with any
	 * other status, an IOException gives 5124 and anything else 5120. For example status 0 with a
	 * timeout IOException gives 5124.
	 */
	public final void reportMetaFailure(int responseCode, String jsonResponse, Throwable error,
			String url) {
		String errorMessage = null;
		int errorCode;
		if (500 <= responseCode && responseCode < 600) {
			errorCode = 5123;
		} else if (400 <= responseCode && responseCode < 500) {
			if (responseCode == 404) {
				errorCode = 5135;
				errorMessage = VdoUtils.getErrorMessage(jsonResponse);
			} else {
				errorCode = 5122;
			}
		} else {
			if (error instanceof IOException) {
				errorCode = 5124;
			} else {
				errorCode = 5120;
			}
		}
		LoadError loadError = new LoadError((error != null ? error.getClass().getSimpleName() : "MetaFetchFailure"), responseCode, url, jsonResponse);
		// An empty or missing server message falls back to the standard text for the chosen code.
		if (errorMessage == null || errorMessage.isEmpty()) {
			errorMessage = ErrorMessages.getMessage(errorCode);
		}
		reportResult(new PlaybackError(errorCode, errorMessage, loadError), null);
	}

	/**
	 * Throws if called after release. An invalid request is reported as 4101 and stops before any
	 * session or state is built.
	 */
	public void prepare(Context context, Object callbackTag) {
		if (released) {
			throw new IllegalStateException();
		}
		this.callbackTag = callbackTag;
		try {
			encodedParams = buildParams(initParams);
		} catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
			LoadError loadError = new LoadError("InvalidPI", -1, null, e.getMessage());
			reportResult(new PlaybackError(4101, ErrorMessages.getMessage(4101), loadError), null);
			return;
		}
		boolean offlineMetaAvailable = initParams.usePlaybackInfo || hasNoOfflineKeys;
		// hasDownload sets download as a side effect, so licenses are requested only when a video
		// id and token exist and no download is stored under encodedParams.
		boolean requestLicenses = !hasNoOfflineKeys
				&& initParams.videoId != null && initParams.extraToken != null
				&& !hasDownload();

		// Runs checkDownload early so download and hasNoOfflineKeys are set before the flags below
		// are built from them.
		if ((offlineMetaAvailable || hasNoOfflineKeys) && !requestLicenses) {
			checkDownload(encodedParams, context);
		}

		requestConfig = new LoadState();
		requestConfig.setPending(offlineMetaAvailable);
		requestConfig.setDismissed(requestLicenses);
		requestConfig.setBuffering(hasNoOfflineKeys);
		requestConfig.setLabel(encodedParams);

		// An existing session for the same content id is reused; a new one is created only when
		// none is found.
		drmSession = SessionRegistry.getInstance().getSession(encodedParams, requestConfig.isActive());

		boolean playInBackground = initParams.playInBackground;

		if (drmSession == null) {
			SessionRegistry registry = SessionRegistry.getInstance();
			drmSession = registry.createSession(context, initParams.sessionId, initParams.videoId,
				initParams.extraToken, initParams.externalTag, requestConfig.isActive(), playInBackground);
		}
		if (initParams.usePlaybackInfo || hasNoOfflineKeys) {
			// checkDownload runs again after the session exists, so an expired license is reported
			// through that session.
			Pair<Boolean, Boolean> offlineStatus = checkDownload(encodedParams, context);
			Boolean OK = offlineStatus.second;
			// This stops only when a download exists and its license expired, reported once as 6187
			// now that the session exists.
			if (offlineStatus.first && OK) {
				LoadError loadError = new LoadError("DRM KEYS EXPIRED", -1, null, null);
				reportResult(new PlaybackError(6187, ErrorMessages.getMessage(6187), loadError), null);
				return;
			}
		}
		// initCdm runs on its own thread while loading goes on here on the caller's thread.
		HandlerThread thread = new HandlerThread("LoadSpecPreparer-cdm");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		handler.post(this::initCdm);
		thread.quitSafely();
		if (released) {
			return;
		}
		// The released check above stops loading if release happened during the steps before it.
		loadMetaOrPlay(encodedParams, initParams.externalTag);
	}

	/**
	 * The load error event is always attempted; the callback fires only for a non-null error whose
	 * http error info exists and is not muted.
	 */
	public final void reportResult(PlaybackError error, String token) {
		try {
			PlaybackEvents.sendLoadError(drmSession, "LoadSpecPreparer", VdoUtils.networkTypeName(context), error);
		} catch (Exception e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
		}

		if (error == null || error.httpErrorInfo == null || error.httpErrorInfo.muted) {
			return;
		}

		ErrorDescription description = new ErrorDescription(error.code, error.description, error.httpErrorInfo.errorCode);
		callback.onLoadError(callbackTag, description);
	}

	/**
	 * Null means no metadata was found (4102), a JSONException means unreadable data (3101), and
	 * any other exception gives 5125.
	 */
	public final void reportOfflineFailure(Exception e) {
		int errorCode;
		if (e == null) {
			errorCode = 4102;
		} else {
			errorCode = e instanceof JSONException ? 3101 : 5125;
		}
		LoadError loadError = new LoadError((e != null ? e.getClass().getSimpleName() : "NoOfflineMeta"), -1, null, (e != null ? e.getMessage() : null));
		reportResult(new PlaybackError(errorCode, ErrorMessages.getMessage(errorCode), loadError), null);
	}

	/**
	 * The exception's own message becomes the error description when present, otherwise the
	 * standard 3102 text.
	 */
	public final void reportTechFailure(Exception e, String jsonString) {
		String message = e.getMessage();
		if (message == null || message.isEmpty()) {
			message = ErrorMessages.getMessage(3102);
		}
		LoadError loadError = new LoadError(e.getClass().getSimpleName(), -1, null, message);
		reportResult(new PlaybackError(3102, message, loadError), jsonString);
	}

	public final void reportEmptyTech(String jsonString) {
		VdoUtils.logError("LoadSpecPreparer", "tech empty");
		LoadError loadError = new LoadError("EmptyTech", -1, null, null);
		reportResult(new PlaybackError(1223, ErrorMessages.getMessage(1223), loadError), jsonString);
	}

	/**
	 * Tries sources in order: a built-in default player config for offline-eligible requests,
	 * offline metadata for an active requestConfig, the stored media item detail, metadata cached
	 * for the request URL, then a network fetch whose result arrives in onResult or onError.
	 */
	public final void loadMetaOrPlay(final String contentId, String extras) {
		if (VdoUtils.isOfflineEligible(initParams)) {
			// A fixed player config is used because offline-eligible playback fetches no server
			// metadata; it lists speed options that onSpecReady can match against the saved speed.
			String jsonString = "{\n  \n  \"audioOnly\": false,\n  \"ralroniaBranding\": true,\n  \"enableReportBug\": true,\n  \"aspectRatio\": 1,\n  \"playerConfig\": {\n    \"options\": {\n      \"collapseInSettings\": [\n        \"chapters\"\n      ],\n      \"confirmBeforeAutoResume\": false,\n      \"enableAirPlay\": true,\n      \"enableAutoResumeLocal\": true,\n      \"enableCaptionSearch\": true,\n      \"enableChromecast\": false,\n      \"enableChapters\": true,\n      \"enableDoubleTapSkip\": true,\n      \"enableKeyboardShortcuts\": true,\n      \"enableLockControls\": true,\n      \"enablePiP\": false,\n      \"enableChromecast\": false,\n      \"enableReportBug\": true,\n      \"enableSaveOffline\": false,\n      \"hideControlsOnPause\": true,\n      \"playbackSpeedOptions\": [\n        0.25,\n        0.5,\n        0.75,\n        1,\n        1.25,\n        1.5,\n        1.75,\n        2\n      ],\n      \"primaryColor\": \"#FF0000\",\n      \"showBackward\": true,\n      \"showCaptionsControl\": true,\n      \"showForward\": true,\n      \"showFullScreen\": true,\n      \"showPlayPauseBtn\": true,\n      \"showProgressBar\": true,\n      \"showQualityControl\": true,\n      \"showReplayAtEnd\": true,\n      \"showScrubbingPreview\": false,\n      \"showSpeedControl\": true,\n      \"showTimeText\": true,\n      \"showVolume\": true,\n      \"skipDuration\": 10,\n      \"conserveVolumeAcrossSession\": true,\n      \"conserveSpeedAcrossSession\": true,\n      \"conserveQualityAcrossSession\": true,\n      \"conserveSelectedCaptionLanguage\": true,\n      \"initialPlayButtonShape\": \"circle\",\n      \"initialDurationPosition\": \"none\"\n    }\n  }\n}";
			metaJson = jsonString;

			if (!released) {
				processSpec(jsonString, null);
			}
		} else {
			if (requestConfig.isActive()) {
				// Offline metadata is read on a worker thread and delivered later through
				// dispatchLoaded or handleError.
				loadOnBackground(initParams.sessionId);
				return;
			}
			DbAdapter adapter = DbAdapter.getInstance(context);
			AuthParams params = adapter.getMediaItemDetail(contentId);
			if (params != null) {
				metaJson = params.getPlaybackToken();
				// The stored annotations are passed on only when the player already plays this media.
				final String annotations = alreadyPlaying ? params.getLicenseToken() : null;
				if (!released) {
					processSpec(metaJson, annotations);
				}
				return;
			}

			// The content id is part of the request path, and non-empty extras add a player
			// segment after it.
			metaUrl = "https://dev.videoplatform.example/api/meta/" + contentId;
			if (extras != null && !extras.isEmpty()) {
				metaUrl += "/player/" + extras;
			}
			// The cache is keyed by the URL path alone plus the user id, so the host never affects
			// cache hits.
			String cachedMeta = adapter.getMetaData(Uri.parse(metaUrl).getPath(), initParams.userId);
			if (cachedMeta != null && !cachedMeta.isEmpty()) {
				if (!released) {
					processSpec(cachedMeta, null);
				}
			} else {
				metaFetcher.request(metaUrl, initParams.userId, initParams, this);
			}
		}
	}


	@Override
	public void onRetry(Object tag, int responseCode, String url, boolean cronet) {
		try {
			JSONObject data = new JSONObject();
			data.put("metaUrl", url);
			data.put("statusCode", responseCode);
			data.put("isCronetEnabled", cronet);
			PlaybackEvents.sendMetaFailed(drmSession, data);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Looks up a download under encodedParams and stores it in download; a null id or an
	 * IOException counts as no download.
	 */
	public final boolean hasDownload() {
		if (encodedParams == null) {
			return false;
		}
		DownloadTracker tracker = DownloadUtil.getDownloadNotifier(context);
		try {
			download = tracker.getDownload(encodedParams);
		} catch (IOException e) {
			VdoUtils.logError("LoadSpecPreparer", Log.getStackTraceString(e));
			return false;
		}
		if (download != null) {
			return true;
		}
		return false;
	}

	/**
	 * Static accessors used by the retry receiver to read and change this instance's state.
	 */
	public static boolean isReleased(LoadSpecPreparer preparer) {
		return preparer.released;
	}

	public static int getRetryCount(LoadSpecPreparer preparer) {
		return preparer.retryCount;
	}

	public static void loadSpec(LoadSpecPreparer preparer, String contentId, String externalTag) {
		preparer.loadMetaOrPlay(contentId, externalTag);
	}

	public static int incrementRetryCount(LoadSpecPreparer preparer) {
		// Post-increment, so the value returned is the count before the increment.
		return preparer.retryCount++;
	}

	public static String getMeta(LoadSpecPreparer preparer) {
		return preparer.metaJson;
	}

	public static String getEncodedParams(LoadSpecPreparer preparer) {
		return preparer.encodedParams;
	}

	public static VdoInitParams getInitParams(LoadSpecPreparer preparer) {
		return preparer.initParams;
	}

	/**
	 * onSpecReady and onUrlReady are delivered on the main looper, while onLoadError can also come
	 * from worker threads.
	 */
	public interface Callback {

		// Called when the player init spec is ready
		void onSpecReady(Object tag, PlaybackHost.InitConfig initSpec, StreamType streamType, AnalyticsSink drmSession);

		// Called with the loaded meta spec
		void onUrlReady(String spec);

		// Report load error
		void onLoadError(Object tag, ErrorDescription record);
	}

	/**
	 * Walks the techs filtered against the preferred list in order and returns the first usable
	 * one; unknown names are skipped. DASH is usable when it has no config, its config fails to
	 * parse, or secure DRM is supported; for example dash with config on a device without secure
	 * DRM, then hlse with a non-JWT token, gives HLSE.
	 */
	public static StreamType chooseTech(MediaMetadata2 config, String[] preferredLangs,
			String token) throws JSONException {
		String[] techs = VdoUtils.filterStrings(config.getTechs(), preferredLangs);
		VdoUtils.logDebug("LoadSpecPreparer", Arrays.toString(techs));
		for (String str : techs) {
			if ("dash".equals(str)) {
				String info = null;
				try {
					info = config.getDashConfig();
				} catch (JSONException ex) {
					return StreamType.DASH;
				}
				if (info == null || VdoUtils.isSecureDrmSupported()) {
					return StreamType.DASH;
				}
			} else if ("hlse".equals(str)) {
				// A JWT token ends the whole search with null rather than moving on to later
				// techs.
				if (VdoUtils.isJwt(token)) {
					return null;
				}
				return StreamType.HLSE;
			} else if ("h6".equals(str)) {
				return StreamType.H6;
			}
		}
		return null;
	}

	/**
	 * Both the key set id and the manifest path must be stored for the media; if either is
	 * missing, IllegalStateException is thrown, which onSpecReady reports as 6102.
	 */
	public static String buildOfflineEntry(DbAdapter dbAdapter, String mediaId)
			throws JSONException {
		String keySetId
				= dbAdapter.getKeyId(mediaId);
		String offlineManifestPath
				= dbAdapter.getOfflineManifestPath(mediaId);
		if (keySetId == null || offlineManifestPath == null) {
			throw new IllegalStateException("Invalid entry");
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ext_manf", offlineManifestPath);
		jsonObject.put("ext_kt", "ksid");
		jsonObject.put("ext_k", keySetId);
		return jsonObject.toString();
	}

	/**
	 * The session id is the content id for playback info or offline-eligible requests; otherwise
	 * it is decoded from the extra token.
	 */
	public static String buildParams(VdoInitParams vdoInitParams)
			throws UnsupportedEncodingException, JSONException {
		String str;
		if (vdoInitParams.usePlaybackInfo || VdoUtils.isOfflineEligible(vdoInitParams)) {
			str = vdoInitParams.sessionId;
		} else {
			str = VdoUtils.decodeVideoId(vdoInitParams.extraToken);
		}
		return str;
	}

	/**
	 * Does nothing without a session. It sends the raw metadata, then one session info event with
	 * the content id, title, duration and techs.
	 */
	public static void prepareCdm(AnalyticsSink drmSession, String jsonString,
			VdoInitParams initParams)
			throws UnsupportedEncodingException, JSONException {
		if (drmSession != null) {
			PlaybackEvents.sendGotMeta(drmSession, jsonString);
			String contentId = initParams.usePlaybackInfo ? initParams.sessionId : VdoUtils.decodeVideoId(initParams.extraToken);
			MediaMetadata2 config = new MediaMetadata2(jsonString);
			String[] techs = new String[0];
			// A missing tech list is sent as an empty array rather than failing the event.
			try {
				techs = config.getTechs();
			} catch (JSONException ignored) {
			}
			long duration = config.getDurationMs();
			// Milliseconds are floored to whole seconds, so 125400 gives 125; a zero or negative
			// duration is sent as 0.
			int videoDuration = duration > 0 ? (int) (duration / 1000) : 0;
			PlaybackEvents.sendSessionInfo(drmSession,
				contentId, config.getTitle(), videoDuration, techs);
		}
	}

	/**
	 * Static wrappers used by the retry receiver to reach this instance's instance methods.
	 */
	public static void reportError(LoadSpecPreparer instance, PlaybackError error, String string) {
		instance.reportResult(error, string);
	}

	public static void processSpecAsync(LoadSpecPreparer instance, String jsonString, String extras) {
		instance.processSpec(jsonString, extras);
	}
}
