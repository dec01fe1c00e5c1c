/*
 * Connects a Google Cast receiver to the VdoPlayer interface. The player follows the current
 * CastSession through a SessionManagerListener and attaches its callbacks and progress listener to
 * whichever RemoteMediaClient is current. A load creates a SessionState and fetches metadata over
 * HTTP. The response is used to pick a dash or hlse source and build a Cast MediaInfo with caption
 * tracks and custom data, which is sent as a load request. Receiver status updates are mapped to
 * Media3 Player states and relayed to the registered PlaybackEventListeners, and failures at each
 * stage are posted to the main thread as onLoadError. tryResumeSession reattaches to media already
 * on the receiver when its custom data matches the params' extraToken.
 */
package com.ralronia.aegis.cast;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.Player;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.core.caption.MetadataFetcher;
import com.ralronia.aegis.core.caption.PlaybackUtils;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.sync.SyncScheduler;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class CastVdoPlayer implements VdoPlayer {

	private static final String TAG = "CastVdoPlayer";

	public final CastContext castContext;
	/**
	 * Null whenever no Cast session is attached, which is why nearly every method checks it first;
	 * only setRemoteClient changes it.
	 */
	public RemoteMediaClient remoteClient;
	/**
	 * One object serves as session manager listener, media client callback and progress listener,
	 * so this same instance must be passed to each register and unregister call; release sets it
	 * to null.
	 */
	public CastListener sessionListener;
	/**
	 * Copy-on-write, so a listener may add or remove listeners while a notification loop is
	 * iterating without a ConcurrentModificationException; adding the same listener twice has no
	 * effect.
	 */
	public final CopyOnWriteArraySet<PlaybackEventListener> listeners;
	/**
	 * Replaced on every load or resume; metadata callbacks compare their tag to it by identity, so
	 * responses for a superseded load are dropped.
	 */
	public SessionState session;
	/**
	 * Last Media3 state reported to listeners; updatePlaybackState compares against it to detect
	 * changes and to decide when to promote idle to ended.
	 */
	public int playbackState;
	/**
	 * Last receiver not-paused flag reported to listeners, returned by getPlayWhenReady.
	 */
	public boolean playing;
	public final SyncScheduler eventLogger;

	/**
	 * Held weakly so the player does not keep the listener alive; once it is collected,
	 * availability changes are skipped.
	 */
	public WeakReference<CastSessionAvailabilityListener> sessionAvailabilityListener;

	/**
	 * Error notifications are posted through this main-looper handler, so listeners receive them
	 * on the main thread.
	 */
	public final Handler mainHandler;

	/**
	 * Replaced by processMetaData with the option built from the fetched metadata, or with an
	 * empty one when that fails.
	 */
	public PlayerOption playerOption = new PlayerOption();
	public MetadataFetcher metaRequest;
	/**
	 * Receives the title published by processMetaData; exposed through getStatusLiveData.
	 */
	public MutableLiveData<String> metaData = new MutableLiveData<>();
	/**
	 * True when the receiver's current media carries the current session's extraToken in its
	 * custom data.
	 */
	public MutableLiveData<Boolean> isCurrentItem = new MutableLiveData<>();

	/**
	 * Instantiate a Cast based video player.
	 *
	 * @param castContext   Cast context created by the application
	 */
	public CastVdoPlayer(CastContext castContext) {
		this.castContext = castContext;

		sessionListener = new CastListener();
		listeners = new CopyOnWriteArraySet<>();

		mainHandler = new Handler(Looper.getMainLooper());
		eventLogger = SyncScheduler.getInstance(null);

		SessionManager sessionManager = castContext.getSessionManager();
		// The listener is registered before the current session is read, so a session that starts
		// afterwards still reaches setRemoteClient through the callbacks.
		sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
		CastSession castSession = sessionManager.getCurrentCastSession();
		// An already running session is attached at once; setRemoteClient then runs a first
		// updatePlaybackState.
		setRemoteClient(castSession != null ? castSession.getRemoteMediaClient() : null);

		// The int field starts at 0, which is no Player state, so it is set to idle before
		// recomputing; with no client attached, the update returns immediately.
		playbackState = Player.STATE_IDLE;
		updatePlaybackState();
	}

	/**
	 * Per-load record: started flips once, when the receiver first reports playing or paused, and
	 * position and duration cache the latest progress tick for use after the client detaches.
	 */
	public static final class SessionState {
		public final VdoInitParams params;
		public boolean started;
		public com.ralronia.aegis.media.MediaInfo mediaInfo;
		public long position;
		public long duration;

		public SessionState(VdoInitParams params) {
			this.params = params;
		}
	}

	@Override
	public PlayerOption getPlayerOption() {
		return playerOption;
	}

	/**
	 * The tag is the SessionState passed to MetadataFetcher.start, so an identity check against
	 * the current session filters out stale requests.
	 */
	public MetadataFetcher.MetadataListener metaCallback = new MetadataFetcher.MetadataListener() {
		@Override
		public void onSuccess(Object tag, int httpStatus, String response) {
			// only the request of the current session is handled
			if (session == tag && remoteClient != null) {
				processMetaData(response);
			}
		}

		@Override
		public void onError(Object tag, int httpStatus, String response, Throwable e) {
			if (session == tag) {
				Log.e(TAG,"not received " + (e != null ? e.toString() : ""));
				VdoInitParams p = ((SessionState)tag).params;
				int errCode;
				// Worked cases: a 404 gives 5122, a 503 gives 5123, a status outside 400 to 599
				// with an IOException gives 5124, and anything else gives 5120.
				if (400 <= httpStatus  && httpStatus < 500) {
					// client error
					errCode = 5122;
				} else if (500 <= httpStatus && httpStatus < 600) {
					// server error
					errCode = 5123;
				} else if (e instanceof IOException) {
					// most likely IO Exceptions
					errCode = 5124;
				} else {
					// programmatic error
					errCode = 5120;
				}
				ErrorDescription ed = new ErrorDescription(errCode, "error getting meta data", httpStatus);
				// Posted so listeners are called on the main thread whatever thread delivers the
				// fetch result.
				mainHandler.post(() -> notifyLoadError(p, ed));
			}
		}

		public final void notifyLoadError(VdoInitParams param, ErrorDescription ed) {
			for (PlaybackEventListener l : listeners) {
				l.onLoadError(param, ed);
			}
		}

	};

	/**
	 * The session callbacks cast Session to CastSession, which holds because the listener is
	 * registered with CastSession.class.
	 */
	public final class CastListener extends RemoteMediaClient.Callback implements SessionManagerListener, RemoteMediaClient.ProgressListener {

		@Override
		public void onStatusUpdated() {
			// refresh the player state
			updatePlaybackState();
		}

		/**
		 * Called at the 1000 ms interval set in setRemoteClient; each tick is cached for the
		 * position and duration getters and sent to listeners as onSeek.
		 */
		@Override
		public void onProgressUpdated(long progress, long total) {
			if (session != null) {
				session.position = progress;
				session.duration = total;
				for (PlaybackEventListener l : listeners) {
					l.onSeek(progress);
				}
			}
		}

		@Override
		public void onAdBreakStatusUpdated() {
		}

		@Override
		public void onMetadataUpdated() {
		}

		@Override
		public void onPreloadStatusUpdated() {
		}

		@Override
		public void onQueueStatusUpdated() {
		}

		@Override
		public void onSendingRemoteMediaRequest() {
		}


		@SuppressWarnings("unchecked")
		@Override
		public void onSessionEnded(Session session, int error) {
			handleSessionEnded((CastSession)session, error);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSessionEnding(Session session) {
			logSessionEnding((CastSession)session);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSessionResumeFailed(Session session, int error) {
			logResumeFailure((CastSession)session, error);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSessionResumed(Session session, boolean wasSuspended) {
			handleSessionResumed((CastSession)session, wasSuspended);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSessionResuming(Session session, String sessionId) {
			handleSessionResuming((CastSession)session, sessionId);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSessionStartFailed(Session session, int error) {
			logStartFailure((CastSession)session, error);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSessionStarted(Session session, String sessionId) {
			handleSessionStarted((CastSession)session, sessionId);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSessionStarting(Session session) {
			handleSessionStarting((CastSession)session);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSessionSuspended(Session session, int reason) {
			handleSessionSuspended((CastSession)session, reason);
		}

		public void logSessionEnding(CastSession cs) {
			Log.e(TAG, "Session Ended " + cs.getSessionId());
		}

		/**
		 * Detaching the client also tells the availability listener the session is unavailable.
		 */
		public void handleSessionEnded(CastSession cs, int error) {
			Log.e(TAG,"Session Ended " + cs.getSessionId());
			setRemoteClient(null);
		}

		public void handleSessionResuming(CastSession cs, String id) {
		}

		/**
		 * Resumed and started sessions both attach the session's own client, with the same effect
		 * on listeners.
		 */
		public void handleSessionResumed(CastSession cs, boolean wasSuspended) {
			setRemoteClient(cs.getRemoteMediaClient());
		}

		public void handleSessionStarting(CastSession cs) {
		}

		public void logResumeFailure(CastSession cs, int error) {
			Log.e(TAG,"Session resume failed. Error code " + error);
		}

		public void handleSessionStarted(CastSession cs, String id) {
			setRemoteClient(cs.getRemoteMediaClient());
		}

		public void logStartFailure(CastSession cs, int error) {
			Log.e(TAG,"Session start failed. Error code " + error);
		}

		/**
		 * A suspension detaches the client just as an ended session does.
		 */
		public void handleSessionSuspended(CastSession cs, int reason) {
			setRemoteClient(null);
		}
	}

	@Override
	public void addEventListener(PlaybackEventListener l) {
		eventLogger.logCaller();

		listeners.add(l);
	}

	@Override
	public void removeEventListener(PlaybackEventListener l) {
		eventLogger.logCaller();

		listeners.remove(l);
	}

	/**
	 * Replaces any earlier listener; only the newest one is notified.
	 */
	public void setSessionAvailabilityListener(CastSessionAvailabilityListener l) {
		eventLogger.logCaller();

		sessionAvailabilityListener = new WeakReference<>(l);
	}

	@Override
	public float getVolume() {
		eventLogger.logCaller();

		return 1f;
	}


	@Override
	public void setPlaybackSpeed(float speed) {
		eventLogger.logCaller();

		// not supported
	}

	@Override
	public Track[] getAvailableTracks() {
		eventLogger.logCaller();

		return new Track[0];
	}

	@Override
	public void selectTracks(Track[] tracks) {
		eventLogger.logCaller();
	}

	@Override
	public Track[] getSelectedTracks() {
		eventLogger.logCaller();

		return new Track[0];
	}

	/**
	 * Without a client the request is dropped. The playing field is not changed here; it follows
	 * once the receiver's status update reaches updatePlaybackState.
	 */
	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		eventLogger.logCaller();

		if (remoteClient != null) {
			if (playWhenReady) {
				remoteClient.play();
			} else {
				remoteClient.pause();
			}
		}
	}

	@Override
	public void play() {
		setPlayWhenReady(true);
	}

	@Override
	public void pause() {
		setPlayWhenReady(false);
	}

	@Override
	public void seekTo(long position) {
		eventLogger.logCaller();

		// A non-null status implies a client, because getMediaStatus returns null when there is
		// none, so the seek call below cannot hit a null client.
		MediaStatus mediaStatus = getMediaStatus();
		if (mediaStatus != null) {
			remoteClient.seek(new MediaSeekOptions.Builder().setPosition(position).build());
		}
	}

	public final MediaStatus getMediaStatus() {
		return remoteClient != null ? remoteClient.getMediaStatus() : null;
	}

	@Override
	public void stop() {
		eventLogger.logCaller();

		// Setting idle before the receiver reports back means the following idle status is not
		// promoted to ended, since that promotion only happens from buffering or ready.
		playbackState = Player.STATE_IDLE;
		if (remoteClient != null) {
			remoteClient.stop();
		}
	}

	@Override
	public void release() {
		eventLogger.logCaller();

		// The listener is detached from the session manager and the current client before the
		// fields are nulled, so no further Cast callbacks reach this player.
		castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
		if (remoteClient != null) {
			remoteClient.unregisterCallback(sessionListener);
			remoteClient.removeProgressListener(sessionListener);
		}

		sessionListener = null;
		sessionAvailabilityListener = null;
	}

	@Override
	public boolean isPlaying() {
		eventLogger.logCaller();

		return false;
	}

	@Override
	public boolean isPaused() {
		eventLogger.logCaller();

		return false;
	}

	@Override
	public int getPlaybackState() {
		eventLogger.logCaller();

		return playbackState;
	}

	@Override
	public long getCurrentPosition() {
		eventLogger.logCaller();

		// Prefers the client's live approximate position, then the last progress tick cached in
		// the session, then 0.
		if (remoteClient != null) {
			return remoteClient.getApproximateStreamPosition();
		} else if (session != null) {
			return session.position;
		} else {
			return 0;
		}
	}

	@Override
	public long getBufferedPosition() {
		eventLogger.logCaller();

		// Buffered position is reported as the full duration.
		return getDuration();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public long getDuration() {
		eventLogger.logCaller();

		// Same fallback order as getCurrentPosition: client, cached tick, then 0.
		if (remoteClient != null) {
			return remoteClient.getStreamDuration();
		} else  if (session != null) {
			return session.duration;
		} else {
			return 0;
		}
	}

	@Override
	public boolean getPlayWhenReady() {
		eventLogger.logCaller();

		return playing;
	}

	public boolean isLiveStream() {
		if (remoteClient != null && remoteClient.hasMediaSession()) {
			return remoteClient.getMediaStatus().getPlayerState() != MediaStatus.PLAYER_STATE_IDLE ||
				remoteClient.getMediaStatus().getIdleReason() != MediaStatus.IDLE_REASON_FINISHED;
		} else {
			return false;
		}
	}

	@Override
	public VdoTimeLine getTimeline() {
		return null;
	}

	@Override
	public com.ralronia.aegis.media.MediaInfo getMediaInfo() {
		eventLogger.logCaller();

		return session != null ? session.mediaInfo : null;
	}

	@Override
	public boolean isInitialized() {
		// True only after the receiver has reported playing or paused for the current session.
		return session != null && session.started;
	}

	@Override
	public void load(VdoInitParams params) {
		eventLogger.logCaller();

		// Each successful call replaces session, so callbacks for the previous load are ignored.
		// Without a client, only a warning is logged: the session is left unchanged and no
		// listener is told.
		if (remoteClient != null) {
			session = new SessionState(params);
			fetchMetaData(session);		// prepare sources via meta data
		} else {
			Log.w(TAG, "Cannot load, cast session not available");
		}
	}

	/**
	 * The receiver's playbackInfo is the extraToken written by buildMediaInfo, so equality marks
	 * the receiver's media as this session's. It runs at the end of every updatePlaybackState.
	 */
	public void refreshPlayingState() {
		if (remoteClient != null && remoteClient.hasMediaSession()) {
			MediaInfo mediaInfo = remoteClient.getMediaInfo();
			if (mediaInfo != null) {
				JSONObject customData = mediaInfo.getCustomData();
				String playbackInfo = (customData != null) ? customData.optString(JSON_PLAYBACK_INFO) : null;
				if (session != null) isCurrentItem.setValue(session.params.extraToken.equals(playbackInfo));
			}
		}
	}

	public boolean isOfflinePlayback() {
		return false;
	}

	@Override
	public void searchSubtitles(String query, SubtitleSearchListener listener) {
	}

	/**
	 * Runs on every receiver status update, on attach and in the constructor; it derives the
	 * Media3 state and notifies only on change.
	 */
	public void updatePlaybackState() {
		if (remoteClient == null) return;

		int externalState = remoteClient.getPlayerState();	// state in Casting

		// notify onMediaLoaded once, when media is playing (2) or paused (3)
		if (session != null && !session.started && (externalState == MediaStatus.PLAYER_STATE_PLAYING || externalState == MediaStatus.PLAYER_STATE_PAUSED)) {
			for (PlaybackEventListener l : listeners) {
				l.onMediaLoaded(session.params);
			}
			session.started = true;
		}

		// compute state to notify on
		int nextState = getStateFromStatus(remoteClient);

		// advance locally from buffering (2) or ready (3) to ended (4) when the receiver turns idle (1)
		if (nextState == Player.STATE_IDLE && (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY)) {
			// Example: the receiver goes from playing to idle, so the previous state READY with a
			// computed IDLE becomes ENDED; if the previous state was already IDLE or ENDED, IDLE
			// is kept.
			nextState = Player.STATE_ENDED;
		}

		// notify listeners on reaching the ended state
		if (session != null && nextState == Player.STATE_ENDED) {
			for (PlaybackEventListener l : listeners) {
				l.onPlaybackStarted(session.params);
			}
		}

		// compute next playing state
		boolean nextPlaying = !remoteClient.isPaused();

		// Repeated identical statuses produce no callback; listeners hear only when the state or
		// the playing flag differs.
		if (playbackState != nextState || playing != nextPlaying) {
			playbackState = nextState;
			playing = nextPlaying;
			for (PlaybackEventListener l : listeners) {
				l.onPlayerStateChanged(nextPlaying, nextState);
			}
		}

		refreshPlayingState();
	}

	/**
	 * PLAYING and PAUSED map to READY and BUFFERING to BUFFERING; any other value, such as idle or
	 * loading, maps to IDLE.
	 */
	public static int getStateFromStatus(RemoteMediaClient remoteClient) {
		int externalState = remoteClient.getPlayerState();
		if (externalState == MediaStatus.PLAYER_STATE_PLAYING || externalState == MediaStatus.PLAYER_STATE_PAUSED) {
			return Player.STATE_READY;
		} else if (externalState == MediaStatus.PLAYER_STATE_BUFFERING) {
			return Player.STATE_BUFFERING;
		} else {
			return Player.STATE_IDLE;	// both actual IDLE or STATE_ERROR
		}
	}

	public final void setRemoteClient(RemoteMediaClient client) {
		// Returning early for the same client prevents registering the callback and progress
		// listener twice.
		if (remoteClient == client) return;

		// The old client is detached before the new one is attached, so only one client ever
		// reports to sessionListener.
		if (remoteClient != null) {
			remoteClient.unregisterCallback(sessionListener);
			remoteClient.removeProgressListener(sessionListener);
		}

		remoteClient = client;
		if (remoteClient != null) {
			remoteClient.registerCallback(sessionListener);
			// The progress interval is 1000 ms, which sets how often onProgressUpdated fires.
			remoteClient.addProgressListener(sessionListener, 1000);
			updatePlaybackState();
		}

		// Notified on every actual change of client, available for a new client and unavailable
		// for null.
		if (sessionAvailabilityListener != null && sessionAvailabilityListener.get() != null) {
			if (remoteClient != null) {
				sessionAvailabilityListener.get().onSessionAvailable();
			} else {
				sessionAvailabilityListener.get().onSessionUnavailable();
			}
		}
	}

	public boolean isConnected() {
		eventLogger.logCaller();

		return remoteClient != null;
	}

	// resumes the media of the current cast session if it was loaded for the given params
	public boolean tryResumeSession(VdoInitParams params) {
		eventLogger.logCaller();

		// Resume requires an attached client with an active media session whose custom data holds
		// the same token.
		if (remoteClient != null) {
			boolean resumed = false;
			String playbackInfo = null;
			String meta = null;
			// check if in session
			if (remoteClient.hasMediaSession()) {
				MediaInfo mediaInfo = remoteClient.getMediaInfo();
				if (mediaInfo != null) {
					JSONObject customData = mediaInfo.getCustomData();
					playbackInfo = (customData != null) ? customData.optString(JSON_PLAYBACK_INFO) : null;
					// meta is the raw metadata JSON stored by buildMediaInfo, which lets
					// loadFromSession rebuild MediaInfo without a new fetch.
					meta = (customData != null) ? customData.optString("meta") : null;
					resumed = params.extraToken.equals(playbackInfo);
				}
			}
			if (resumed) {
				loadFromSession(params, meta);
			}
			return resumed;
		} else {
			return false;
		}
	}

	public final void loadFromSession(final VdoInitParams params, String meta) {
		// The new SessionState starts unstarted, so the next playing or paused status fires
		// onMediaLoaded for these params.
		session = new SessionState(params);
		try {
			session.mediaInfo = PlaybackUtils.buildMediaInfo(meta, session.params);
		} catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			// A parse failure is reported with code 3103, and no status is requested.
			ErrorDescription ed = toErrorDescription(e, 3103);
			mainHandler.post(() -> notifyPlaybackError(ed));
			return;
		}

		// Asks the receiver for a fresh status, which arrives through onStatusUpdated and drives
		// updatePlaybackState.
		remoteClient.requestStatus();
	}

	public final void fetchMetaData(final SessionState session) {
		String videoId;
		try {
			// The video id comes from the extraToken; if it cannot be extracted, listeners get
			// code 4101 through notifyInitFailed.
			videoId = PlaybackUtils.extractVideoId(session.params.extraToken);
		} catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			mainHandler.post(() -> notifyInitFailed(session));
			return;
		}

		// Any running request is stopped before a new one starts, so only one fetch is in flight;
		// the session is passed as its tag.
		if (metaRequest != null) {
			metaRequest.stop();
		}
		metaRequest = new MetadataFetcher();
		metaRequest.start("https://api.example/api/meta/" + videoId, session, metaCallback);
	}

	public static ErrorDescription toErrorDescription(Exception e, int code) {
		String message = e.getMessage();
		// Falls back to a fixed message when the exception has none; -1 stands in the HTTP status
		// slot because no HTTP response is involved.
		if (message == null || message.length() == 0) message = "meta data in bad format";

		return new ErrorDescription(code, message, -1);
	}

	private static final String JSON_PLAYBACK_INFO = "playbackInfo";

	/**
	 * For dash, the license URL is the metadata's playback URL with its auth token replaced by the
	 * encoded playback info. hlse has no license URL, and any other format throws
	 * IllegalArgumentException, which processMetaData reports as 3105.
	 */
	public static Pair buildSourcePair(String response, String format, VdoInitParams params) throws UnsupportedEncodingException, JSONException {
		MediaMetadata2 mm = new MediaMetadata2(response);
		if ("dash".equals(format)) {
			String licenseUrl = VdoUtils.replaceAuthToken(mm.getPlaybackUrl(), PlaybackUtils.encodePlaybackInfo(params));
			return Pair.create(mm.getManifestUrl(format), licenseUrl);
		}
		if (!"hlse".equals(format)) {
			throw new IllegalArgumentException();
		}
		return Pair.create(mm.getManifestUrl(format), null);
	}

	/**
	 * Walks the techs in listed order and returns the first usable one. dash counts only when its
	 * config is non-null and parses, hlse always counts, and null means none. Example: dash whose
	 * config throws, followed by hlse, yields hlse.
	 */
	public static String detectSourceFormat(String response) throws JSONException {
		MediaMetadata2 mm = new MediaMetadata2(response);
		String[] formats = mm.getTechs();
		Log.d(TAG, Arrays.toString(formats));
		for (String format : formats) {
			if ("dash".equals(format)) {
				try {
					if (mm.getDashConfig() != null) {
						return "dash";
					}
				} catch (JSONException e) {
					// dash without usable data is skipped
				}
			} else if ("hlse".equals(format)) {
				return "hlse";
			}
		}
		return null;
	}

	/**
	 * The custom data carries the playbackInfo token and raw meta that tryResumeSession and
	 * refreshPlayingState read back, plus licenseUrl for dash only. mimeType is the format name,
	 * mapped to a content type; any other value throws. Only the first poster is used.
	 */
	public static MediaInfo buildMediaInfo(String url, String licenseUrl, String mimeType, String title, String[] posterUrls, String playbackInfo, String meta, ArrayList<MediaTrack> tracks) {
		JSONObject customData = new JSONObject();
		try {
			customData.put(JSON_PLAYBACK_INFO, playbackInfo);
			customData.put("meta", meta);
			if (licenseUrl != null) {
				customData.put("licenseUrl", licenseUrl);
			}
		} catch (JSONException e) {
			// JSON Exceptions not significant (unlikely)
		}
		String mediaInfoContentType;
		if ("dash".equals(mimeType)) {
			mediaInfoContentType = "application/dash+xml";
		} else if ("hlse".equals(mimeType)) {
			mediaInfoContentType = "application/x-mpegURL";
		} else {
			throw new IllegalArgumentException();
		}
		MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		if (posterUrls != null && posterUrls.length > 0) metadata.addImage(new WebImage(Uri.parse(posterUrls[0])));
		metadata.putString(MediaMetadata.KEY_TITLE, title);

		return new MediaInfo.Builder(url)
			.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
			.setContentType(mediaInfoContentType)
			.setMediaTracks(tracks)
			.setMetadata(metadata)
			.setCustomData(customData)
			.build();
	}

	/**
	 * Three stages, each with its own error code: format and MediaInfo give 3104, sources give
	 * 3105, and a caption failure is not reported but falls back to an empty PlayerOption. It is
	 * reached only while a client is attached.
	 */
	private void processMetaData(String response) {
		if (session == null) {
			return;
		}

		// determine format
		String playFormat;
		try {
			playFormat = detectSourceFormat(response);
			session.mediaInfo = PlaybackUtils.buildMediaInfo(response, session.params);
		} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			ErrorDescription ed = toErrorDescription(e, 3104);
			mainHandler.post(() -> notifyMetaFailure(ed));
			return;
		}

		if (playFormat == null) {
			Log.e(TAG, "not supported");
			mainHandler.post(this::notifyNoSupportedFormat);
			return;
		}

		// setup sources
		final String manifest;
		final String licenseServer;
		final String title;
		String[] posterHqUrls;
		try {
			Pair sources = buildSourcePair(response, playFormat, session.params);
			manifest = (String) sources.first;
			licenseServer = (String) sources.second;
			title = new MediaMetadata2(response).getTitle();
			posterHqUrls = new MediaMetadata2(response).getPosterUrls();
		} catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
			Log.e(TAG, Log.getStackTraceString(e));
			ErrorDescription ed = toErrorDescription(e, 3105);
			mainHandler.post(() -> notifyMetaParseFailure(ed));
			return;
		}

		ArrayList<MediaTrack> tracks = new ArrayList<>();
		// A zero in the single slot means no track has been chosen yet.
		long[] selectTracks = new long[1];
		PlayerOption playerOption;

		try {//在这里封装subtitle tracks
			MediaMetadata2 mm = new MediaMetadata2(response);
			playerOption = mm.buildPlayerOption(session.params.sessionId, session.params.headers);

			ArrayList<Caption> captions = new ArrayList<>();
			mm.loadCaptions(captions);	// extract caption list

			// indexes to select by default
			String select_locale = session.params.playbackInfo;
			Caption select_caption = null;
			if (select_locale == null) {	// find a default caption when no language is requested
				select_caption = VdoUtils.findDefaultCaption(null, captions);
			}

			int trackIndex = 1;
			int defaultSubIndex = -1;
			for (Caption caption : captions) {

				// default subtitle selection
				if (select_locale != null && select_locale.equals(caption.getLang())) {	// track to select
					selectTracks[0] = trackIndex;
				} else if (caption.equals(select_caption)) {	// default sub to select
					defaultSubIndex = trackIndex;
				}

				// add text track of subtype captions
				tracks.add(new MediaTrack.Builder(trackIndex, MediaTrack.TYPE_TEXT).setName(caption.getLabel()).setSubtype(MediaTrack.SUBTYPE_CAPTIONS).setContentId(caption.getUrl()).setLanguage(caption.getLang()).build());
				// Track ids step by two, so the first three captions get ids 1, 3 and 5; the
				// active track ids must use these same values.
				trackIndex += 2;
			}

			// Example: with fr requested but absent, select_caption is null, so the result is null
			// and no track is active. With nothing requested and the default caption second, the
			// result is [3].
			if (selectTracks[0] == 0 && defaultSubIndex != -1) {
				selectTracks[0] = defaultSubIndex;
			} else if (selectTracks[0] == 0) {
				selectTracks = null;
			}
		} catch (Exception e) {
			VdoUtils.logError(TAG, Log.getStackTraceString(e));
			playerOption = new PlayerOption();	// ignore, fallback to empty playerOption;
		}

		this.playerOption = playerOption;

		// publish the title
		metaData.setValue(title);

		// The extraToken is stored as playbackInfo and the full response as meta, so a later
		// resume can match and rebuild this media.
		MediaInfo mediaInfo = buildMediaInfo(manifest, licenseServer, playFormat, title, posterHqUrls, session.params.extraToken, response, tracks);
		MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setActiveTrackIds(selectTracks).setCurrentTime(session.params.minBitrate).setAutoplay(session.params.useCache).build();

		// send that to cast remote
		remoteClient.load(loadRequest);
	}

	/**
	 * Takes the session explicitly because it runs later from the handler; it always reports code
	 * 4101.
	 */
	public final void notifyInitFailed(SessionState session) {
		for (PlaybackEventListener l : listeners) {
			l.onLoadError(session.params, new ErrorDescription(4101, "init params invalid", -1));
		}
	}

	/**
	 * Reads session when the posted task runs, so the error is reported against whichever load is
	 * current at that moment.
	 */
	public final void notifyPlaybackError(ErrorDescription ed) {
		if (session != null) {
			for (PlaybackEventListener l : listeners) {
				l.onLoadError(session.params, ed);
			}
		}
	}

	public final void notifyMetaFailure(ErrorDescription ed) {
		if (session != null) {
			for (PlaybackEventListener l : listeners) {
				l.onLoadError(session.params, ed);
			}
		}
	}

	/**
	 * Reports the fixed code 1220 against the current session's params.
	 */
	public final void notifyNoSupportedFormat() {
		if (session != null) {
			for (PlaybackEventListener l : listeners) {
				l.onLoadError(session.params, new ErrorDescription(1220, "no supported media delivery format available", -1));
			}
		}
	}

	public final void notifyMetaParseFailure(ErrorDescription ed) {
		if (session != null) {
			for (PlaybackEventListener l : listeners) {
				l.onLoadError(session.params, ed);
			}
		}
	}

	@Override
	public Object getAttribute(String attribute) {
		eventLogger.logCaller();

		return null;
	}

	/**
	 * Returns the LiveData holding the title published after metadata processing.
	 */
	public MutableLiveData<String> getStatusLiveData() {
		return metaData;
	}

	@Override
	public void setAutoResumeCallback(AutoResumeCallback cb) {
	}
}
