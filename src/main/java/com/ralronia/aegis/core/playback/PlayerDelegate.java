/*
 * Drives one shared Media3 Player through a small state machine and forwards the VdoPlayer calls
 * to the stream-specific implementation attached to the current session. A load request builds a
 * PlaybackSession, loadSession makes it current, and dispatchSession hands it to its
 * LoadSpecPreparer. The preparer answers through onSpecReady, which attaches an implementation via
 * attachPlayer, or through onLoadError, which posts the error to the listeners. State, session and
 * container are shared by all these methods: sessions are only dispatched while UNPACKED, packing
 * drops the container and session, and after release no further session is loaded. Until a session
 * has an attached implementation, the getters return fixed defaults.
 */
package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.dash.VdoUtils;
import com.ralronia.aegis.core.download2.DbAdapter;
import com.ralronia.aegis.core.fetch.ErrorMessages;
import com.ralronia.aegis.core.fetch.MediaMetadata2;
import com.ralronia.aegis.core.network.DrmHelper;
import com.ralronia.aegis.core.session.AnalyticsSink;
import com.ralronia.aegis.core.sync.SyncScheduler;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Posters;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoMediaMetadata;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

public class PlayerDelegate implements VdoPlayer, LoadSpecPreparer.Callback {
    public final Context context;
    public final Player player;
    /**
     * Passed to the attached implementation's setTextOutput; surfaceRef goes to
     * setVideoSizeListener and subtitleViewRef to setTrackListener.
     */
    public final WeakReference viewRef;
    public final WeakReference surfaceRef;
    public final WeakReference subtitleViewRef;
    /**
     * Receives every PlayerOption built in onUrlReady, after the listeners have been told.
     */
    public PlaybackHost.OptionListener optionCallback;
    public final SyncScheduler threadChecker;
    /**
     * Copied onto each newly attached implementation by attachListeners, and changed on the
     * current one directly; being copy-on-write, the set can be iterated while a listener adds or
     * removes itself.
     */
    public final CopyOnWriteArraySet<PlaybackEventListener> listeners;
    /**
     * The constructor moves this to UNPACKED; transition() then rejects any return to CREATED and
     * any move out of RELEASED except to RELEASED.
     */
    public State state = State.CREATED;
    public boolean playWhenReady; // returned while no player is attached
    public String mediaId;
    public VdoPlayerView.Callback viewCallback; // invoked once the media is prepared
    public PlaybackSession session;
    /**
     * Set to the AnalyticsSink in onSpecReady; LiveData.setValue must run on the main thread, so
     * onSpecReady has to be called there.
     */
    public MutableLiveData preparedData;
    /**
     * Set by handleState on UNPACKED and cleared on PACKED; attachPlayer, load and loadSession
     * skip their view work while it is null.
     */
    public PlayerSurfaceContainer container;
    /**
     * Carries posted listener notifications; emptied on PACKED so notifications queued for the old
     * session are dropped.
     */
    public final Handler mainHandler;
    public AutoResumeCallback autoResumeCallback;
    /**
     * Holds only the waiting-view timer, which load and seekTo cancel.
     */
    public final Handler delayHandler;
    public TextView waitingView;
    /**
     * Caption language last chosen in selectTracks, or "none" for captions off; null until then,
     * and carried into snapshot().
     */
    public String selectedTrack = null;

    public PlayerDelegate(Context context, Player player, PlayerSurfaceContainer container,
                   WeakReference viewRef, WeakReference surfaceRef,
                   WeakReference subtitleViewRef,
                   PlaybackHost.OptionListener optionCallback) {
        preparedData = new MutableLiveData<>();
        this.context= context;
        this.player = player;
        this.viewRef = viewRef;
        this.surfaceRef = surfaceRef;
        this.subtitleViewRef = subtitleViewRef;
        this.optionCallback = optionCallback;
        threadChecker = SyncScheduler.getInstance(context);
        listeners = new CopyOnWriteArraySet<>();
        mainHandler = new Handler(Looper.getMainLooper());
        delayHandler = new Handler(Looper.getMainLooper());
        try{
            // A null PlaybackState in the pair only stores the container, so no session is loaded
            // yet. From CREATED every transition passes the check, so this catch only sees
            // failures inside handleState.
            transition(State.UNPACKED, Pair.create(container, null));
        }catch (Exception e){
            Log.e("PDelegate", Log.getStackTraceString(e));
        }

        autoResumeCallback = null;


        // If the player is still idle, the waiting text appears after 5000 ms unless load or
        // seekTo cancels the timer first; the lambda uses the constructor's container argument,
        // not the field.
        if(player.getPlaybackState() == Player.STATE_IDLE) {
            delayHandler.postDelayed(()-> showWaitingView(container), 5000L);
        }
    }

    /**
     * Reports with the params of whatever session is current when the posted task runs, and drops
     * the error if no session is current by then.
     */
    private void notifyError(ErrorDescription e) {
        if(listeners == null || session == null) return;
        for (PlaybackEventListener l: listeners) {
            l.onLoadError(session.params, e);
        }
    }

    @Override
    public Object getAttribute(String s) {
        threadChecker.logCaller();
        if (null!= session && null!= session.playerImpl) {
            return session.playerImpl.getAttribute(s);
        }else {
            return null;
        }
    }

    @Override
    public void onSpecReady(Object o, PlaybackHost.InitConfig config, StreamType streamType, AnalyticsSink analyticsSink) {
        threadChecker.logCaller();
        VdoUtils.logDebug("PDelegate", "prepared");
        if(state != State.UNPACKED) return;
        // The identity check drops results from a session that has since been replaced or
        // released, so only the current session gets its config, stream type and sink.
        if(session ==null ||session!= o) return;
        session.initConfig = config;
        session.streamType =streamType;
        session.analyticsSink =analyticsSink;
        preparedData.setValue(analyticsSink);
        attachPlayer(session);
        // The view callback fires here only when the shared player is already READY or BUFFERING;
        // otherwise it just stays stored.
        if(player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING) {
            VdoPlayerView.Callback c = viewCallback;
            if(null!= c)
                c.onEvent();
        }
    }

    @Override
    public void removeEventListener(PlaybackEventListener playbackEventListener) {
        threadChecker.logCaller();
        if(playbackEventListener == null) return;
        if(null== listeners ) return;
        listeners.remove(playbackEventListener);
        if(null==session ) return;
        if(null== session.playerImpl) return;
        session.playerImpl.removeEventListener(playbackEventListener);
    }

    @Override
    public boolean isPlaying() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl && session.playerImpl.isPlaying()) return true;
        return false;
    }

    @Override
    public MediaInfo getMediaInfo() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            return session.playerImpl.getMediaInfo();
        }
        return null;
    }

    @Override
    public void load(VdoInitParams vdoInitParams) {
        // Repeating the current session's params returns before anything else, so the shutter, the
        // pending timer and the view callback are left as they are.
        if(null!= session && session.params.equals(vdoInitParams)) return;
        threadChecker.logCaller();
        delayHandler.removeCallbacksAndMessages(null);
        viewCallback = null; // avoid calling attach callback on the current session
        // Packing drops the container, so a packed delegate only logs below.
        if(container != null) container.showShutter(vdoInitParams);
        if(waitingView != null){
            waitingView.setVisibility(View.GONE);
            if(container != null) container.removeView(waitingView);
        }
        // Only an UNPACKED delegate creates a session here; it gets no PlaybackState, so it
        // carries no saved position or track choice.
        if(state== State.UNPACKED){
            PlaybackSession p = new PlaybackSession(mediaId, vdoInitParams, player,null, context, this);
            loadSession(p);
        }else if(state== State.PACKED) {
            VdoUtils.logError("PDelegate", "Cannot load, player not ready");
        }else if(state== State.RELEASED){
            VdoUtils.logError("PDelegate", "released, cannot load");
        }else{
            VdoUtils.logError("PDelegate", "Error loading");
        }
    }

    /**
     * Runs the side effects of the state that transition() has just stored; CREATED has no case
     * and does nothing.
     */
    public final void handleState(Pair messArgs) {
        switch (state){
            case UNPACKED:
                // may be called without arguments
                if(messArgs!= null){
                    // Expects Pair(container, PlaybackState); with a non-null state, that saved
                    // session is reloaded into the new container.
                    container = (PlayerSurfaceContainer) messArgs.first;
                    PlaybackState state = (PlaybackState) messArgs.second;
                    if(null != state)
                        attachSession(state);
                }
                break;
            case PACKED:
                // Clears the shared player's video surface only when its available commands include
                // code 27 (COMMAND_SET_VIDEO_SURFACE).
                if(player.getAvailableCommands().contains(Player.COMMAND_SET_VIDEO_SURFACE))
                    player.clearVideoSurface();
                // Without a container, attachPlayer, load and loadSession skip their view work
                // while packed; queued notifications are cancelled and the session released.
                container = null;
                mainHandler.removeCallbacksAndMessages(null);
                if(null!= session){
                    session.release();
                }
                session =null;
                break;
            // Keeps the container but releases the session; loadSession refuses every later
            // session once RELEASED.
            case RELEASED:
                if(null!= session){
                    session.release();
                }
                session =null;
                break;
        }
    }

    /**
     * Adds a centred white TextView to the container, with text from
     * DrmHelper.AppConfig.getConfigString for key VDO_WAITING_FOR_VIDEO and
     * R.string.vdo_waiting_for_video. The view is kept in waitingView so that load and seekTo can
     * hide and remove it.
     */
    public final void showWaitingView(PlayerSurfaceContainer container){
        waitingView = new TextView(container.getContext());
        String waitingText = DrmHelper.AppConfig.getConfigString(container.getContext(), "VDO_WAITING_FOR_VIDEO", R.string.vdo_waiting_for_video);
        waitingView.setText(waitingText);
        waitingView.setTextColor(Color.WHITE);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        container.addView(waitingView, params);
    }

    /**
     * Rebuilds a session from a saved PlaybackState, handing that state to the session and its
     * preparer along with the saved init params.
     */
    private void attachSession(PlaybackState state) {
        PlaybackSession p = new PlaybackSession(mediaId, state.initParams, player, state, context, this);
        loadSession(p);
    }

    public final void attachPlayer(PlaybackSession session) {
         // Without a container there is no surface, so playerImpl stays null and the getters keep
         // returning their defaults.
         if(null== container) return;
        // DASH, HLSE and H6 each have their own implementation; any other value, including LIVE01,
        // OPEN_URL and a null type, falls through to ExternalPlayer.
        if(StreamType.DASH==session.streamType) {
            session.playerImpl= new DashPlayer(context, player, container.surfaceView, session.analyticsSink);
        }else if(StreamType.HLSE==session.streamType) {
            session.playerImpl= new HlsPlaybackController(context, player, container.surfaceView, session.analyticsSink);
        }else if(StreamType.H6==session.streamType) {
            session.playerImpl= new VdoPlayerImpl(context, player, container.surfaceView, session.analyticsSink);
        }else{
            session.playerImpl= new ExternalPlayer(context, player, container.surfaceView, session.analyticsSink);
        }

        session.playerImpl.setTrackListener(subtitleViewRef);
        session.playerImpl.setTextOutput(viewRef);
        session.playerImpl.setVideoSizeListener(surfaceRef);
        // Listeners are added before prepare, so any event raised during prepare reaches them; the
        // auto-resume callback is set only after prepare.
        attachListeners(session.playerImpl);
        session.playerImpl.prepare(session.initConfig);
        session.playerImpl.setAutoResumeCallback(autoResumeCallback);
    }

    /**
     * Unlike notifyError, reports with the params of the given session, even one that is no longer
     * current, and does not need a current session.
     */
    public final void notifySessionError(PlaybackSession p, ErrorDescription err) {
        if(null== listeners) return;
        for (PlaybackEventListener l : listeners) {
            l.onLoadError(p.params, err);
        }
    }

    /**
     * Checks the move against the current state, then stores the new state before handleState
     * runs. UNPACKED and PACKED may move to any state but CREATED, RELEASED may only repeat
     * RELEASED, and CREATED has no case, so it may move anywhere. For example, pack() after
     * release() throws, while a second release() passes and repeats the RELEASED cleanup.
     */
    public final void transition(State newState, Pair messArgs) {
        String message = state + " -> " + newState;
        switch (state) {
            case UNPACKED:
            case PACKED:
                if(newState == State.CREATED)
                    throw new IllegalStateException("Transition not allowed: " + message);
                break;
            case RELEASED:
                if(newState ==State.RELEASED) // allow
                    break;
                throw new IllegalStateException("Transition not allowed: " + message);
        }
        state = newState;
        VdoUtils.logDebug("PDelegate", "Transition " + message);
        handleState(messArgs);
    }
    public final void attachListeners(VdoPlayer player) {
        if(null== listeners ) return;
        for (PlaybackEventListener l: listeners) {
            player.addEventListener(l);
        }
    }
    /**
     * Stores the media id and view callback for later sessions. If the shared player already holds
     * a media item that DrmHelper.toInitParams converts, a session for it loads at once, without
     * load()'s same-params check or shutter handling.
     */
    public void prepareSource(String mediaId, VdoPlayerView.Callback callback) {
        this.mediaId = mediaId;
        this.viewCallback = callback; // store to be used later
        MediaItem item = player.getCurrentMediaItem();
        if (item != null) {
            VdoInitParams vdoInitParams = DrmHelper.toInitParams(item);
            if (vdoInitParams != null) {
                    loadSession(new PlaybackSession(mediaId, vdoInitParams, player,null, context, this));
            }
        }
    }



    /**
     * Captures params, position, caption choice, volume and play-when-ready so that a session can
     * be rebuilt later; returns null without a session. Selected tracks are read only while not
     * paused, so a paused snapshot holds null tracks. Without an implementation the position is 0,
     * and volume and play-when-ready come from this class's fallbacks.
     */
    public PlaybackState snapshot() {
        threadChecker.logCaller();
        long photoPos =0L;
        Track[] selectedTracks = null;
        if(null!= session && null!= session.playerImpl) {
            photoPos = session.playerImpl.getCurrentPosition();
            if(!session.playerImpl.isPaused())
                selectedTracks = session.playerImpl.getSelectedTracks();
        }
        if(null!= session) {
            return new PlaybackState(session.params, photoPos, selectedTrack,
                    selectedTracks, this.getVolume(), this.getPlayWhenReady());
        }else {
            return null;
        }
    }

    @Override
    public boolean isInitialized() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl)
            return session.playerImpl.isInitialized();
        return false;
    }

    public final void notifyLoading(PlaybackSession playbackSession) {
        if(null== listeners) return;
        // A session whose media the player already plays never reports onLoading.
        if(playbackSession.controller.alreadyPlaying) return;
        for (PlaybackEventListener l: listeners) {
            l.onLoading(playbackSession.params);
        }
    }

    public final void loadSession(PlaybackSession p) {
        // Runs before the version check, so the shutter is hidden even when loading then fails.
        // A packed delegate has no container and keeps the session without loading it.
        if(this.container != null) this.container.hideShutter();
        // Only online params get the Media3 version check; if it throws, a 1203 error is posted
        // for the new session and the current session is left in place.
        try {
            if(!p.params.isOffline){
                VdoUtils.checkMedia3Version();
            }
        }catch (RuntimeException throwable){
            String message = throwable.getMessage();
            Log.e("VdoPlayer", message!=null?message:"ExoPlayer not found");
            if(message == null) message = ErrorMessages.getMessage(1203);
            ErrorDescription errorDescription = new ErrorDescription(1203, message, -1);
            mainHandler.post(()->this.notifySessionError(p, errorDescription));
            return;
        }
        if(state== State.RELEASED) {
            VdoUtils.logError("PDelegate", "released, cannot load");
            return;
        }
        // A previous session with different params is released; one with equal params is replaced
        // without release.
        if(null!= session) {
            if(!session.params.equals(p.params))
                session.release();
        }
        // The new session becomes current before dispatch, so its callbacks pass the identity
        // checks in onSpecReady and onLoadError.
        this.session =p;
        dispatchSession(p);
    }

    public boolean isPacked(){
        return state== State.PACKED;
    }

    /**
     * A session stored while not UNPACKED is kept but never dispatched. onLoading is posted while
     * prepare is called directly, so on the main thread listeners hear onLoading only after
     * prepare returns. If prepare throws, the error is only logged and the session stays current
     * with no implementation.
     */
    public final void dispatchSession(PlaybackSession p) {
        if(state!= State.UNPACKED) {
            VdoUtils.logError("PDelegate", "abort handle");
            return;
        }
        mainHandler.post(()->this.notifyLoading(p));
        try {
            p.controller.prepare(context, p);
        } catch (Exception e) {
            Log.e("PDelegate", Log.getStackTraceString(e));
        }
    }

    public boolean isReleased(){
        return state== State.RELEASED;
    }

    /**
     * Listeners are cleared first and stay cleared even if the transition throws, as it does after
     * release(); a successful PACKED then clears the surface, drops the container and releases the
     * session.
     */
    public void pack() {
        threadChecker.logCaller();
        listeners.clear();
        try{transition(State.PACKED, null);}catch (Exception e){
            Log.e("PDelegate", Log.getStackTraceString(e));
        }
    }

    @Override
    public void setPlaybackSpeed(float v) {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            session.playerImpl.setPlaybackSpeed(v);
        }
    }

    @Override
    public long getCurrentPosition()  {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            return session.playerImpl.getCurrentPosition();
        }
        return 0L;
    }

    /**
     * Parses spec as JSON into MediaMetadata2 and builds a PlayerOption from the current session's
     * headers and sessionId, or from an empty map and "" without a session. A metadata URI is
     * passed on as a poster through Posters.copy(logo, 0). Listeners hear onPlayerOptionChanged
     * before optionCallback is called, and only JSONException is caught.
     */
    @Override
    public void onUrlReady(String spec) {
        try {
            MediaMetadata2 mediaMetadata = new MediaMetadata2(spec);
            HashMap<String, String> headers = new HashMap<>();
            String groupId = "";
            PlaybackSession localSession = session;
            if (localSession != null) {
                headers = localSession.params.headers;
                groupId = localSession.params.sessionId;
            }
            PlayerOption option;
            VdoMediaMetadata vdoMetdata = localSession != null ? localSession.params.mediaMetadata : null;
            Posters posters = new Posters();
            if(vdoMetdata != null && vdoMetdata.getUri() != null){
                String logo = vdoMetdata.getUri().toString();
                posters = posters.copy(logo, 0);
                option = mediaMetadata.buildPlayerOption(groupId, headers,null, posters);
            }else{
                option = mediaMetadata.buildPlayerOption(groupId, headers,null);
            }

            for (PlaybackEventListener l : listeners){
                l.onPlayerOptionChanged(option);
            }
            this.optionCallback.onOptionReady(option);

        } catch (JSONException e) {
            VdoUtils.logError("PDelegate", Log.getStackTraceString(e));
        }

    }

    @Override
    public long getDuration() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            return session.playerImpl.getDuration();
        }
        return 0L;
    }

    @Override
    public void seekTo(long l) {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            session.playerImpl.seekTo(l);
        }
        // Seeking also cancels the waiting-view timer and removes a shown waiting view, even when
        // there is no session.
        delayHandler.removeCallbacksAndMessages(null);
        if(waitingView != null){
            waitingView.setVisibility(View.GONE);
            if(container != null) container.removeView(waitingView);
        }
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback autoResumeCallback) {
        threadChecker.logCaller();
        this.autoResumeCallback = autoResumeCallback;
    }

    @Override
    public void searchSubtitles(String s, SubtitleSearchListener listener) {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            session.playerImpl.searchSubtitles(s, listener);
        }
    }

    @Override
    public int getPlaybackState() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            return session.playerImpl.getPlaybackState();
        }
        // 1 is Media3's Player.STATE_IDLE.
        return 1;
    }

    @Override
    public float getVolume() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            return session.playerImpl.getVolume();
        }
        return 1.0F;
    }

    @Override
    public void selectTracks(Track[] tracks) {
        threadChecker.logCaller();
        for (Track track : tracks){
            // Only the first type-3 track in the array is remembered, by its language.
            // Track.CAPTIONS_OFF is stored as "none" so snapshot() can restore that choice.
            if(track.type == 3){
                selectedTrack = (track == Track.CAPTIONS_OFF ? "none" : track.language);
                break;
            }
        }
        // The caption choice is remembered even when no implementation is attached to apply it.
        if(null!= session && null!= session.playerImpl) {
            session.playerImpl.selectTracks(tracks);
        }
    }

    @Override
    public Track[] getSelectedTracks() {
        threadChecker.logCaller();
        if(null==session) return new Track[0];
        if(null== session.playerImpl) return new Track[0];
        return session.playerImpl.getSelectedTracks();
    }

    @Override
    public void pause() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            session.playerImpl.pause();
        }
    }

    @Override
    public void setPlayWhenReady(boolean b) {
        threadChecker.logCaller();
        playWhenReady = b;
        if(null!= session && null!= session.playerImpl) {
            session.playerImpl.setPlayWhenReady(b);
        }
    }

    @Override
    public VdoTimeLine getTimeline() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            return session.playerImpl.getTimeline();
        }
        return VdoTimeLine.EMPTY;
    }

    @Override
    public boolean getPlayWhenReady() {
        threadChecker.logCaller();
        // Falls back to the last value given to setPlayWhenReady, which is false if it was never
        // set.
        if(null== session) return playWhenReady;
        if(null== session.playerImpl) return playWhenReady;
        return session.playerImpl.getPlayWhenReady();
    }

    @Override
    public void addEventListener(PlaybackEventListener playbackEventListener) {
        threadChecker.logCaller();
        if(playbackEventListener == null) return;
        if(null== listeners ) return;
        // Kept in the set so that later implementations get it through attachListeners, and added
        // to the current implementation at once if one is attached.
        listeners.add(playbackEventListener);
        if(null==session ) return;
        if(null== session.playerImpl) return;
        session.playerImpl.addEventListener(playbackEventListener);
    }

    @Override
    public int getBufferPercentage() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            return session.playerImpl.getBufferPercentage();
        }
        return 0;
    }

    @Override
    public void release() {
        // RELEASED may be entered again, and each time any current session is released and
        // cleared.
        try{transition(State.RELEASED, null);}catch (Exception e){
            Log.e("PDelegate", Log.getStackTraceString(e));
        }
    }

    @Override
    public Track[] getAvailableTracks() {
        threadChecker.logCaller();
        if(null==session) return new Track[0];
        if(null== session.playerImpl) return new Track[0];
        return session.playerImpl.getAvailableTracks();
    }

    @Override
    public void stop() {
        // Releases the session without changing state, so a later load still creates a new session
        // while UNPACKED.
        if(null!= session)
            session.release();
        session =null;
    }

    @Override
    public long getBufferedPosition() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            return session.playerImpl.getBufferedPosition();
        }
        return 0L;
    }

    @Override
    public void play() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl) {
            session.playerImpl.play();
        }else {
            if(session != null) load(session.params);
        }
    }

    @Override
    public boolean isPaused() {
        threadChecker.logCaller();
        if(null!= session && null!= session.playerImpl && session.playerImpl.isPaused()) return true;
        return false;
    }

    @Override
    public void onLoadError(Object tag, ErrorDescription err) {
        threadChecker.logCaller();
        VdoUtils.logError("PDelegate", "not prepared "+ err.toString());
        // Logs every error, but forwards it to listeners only for the current session while
        // UNPACKED, posted to the main thread.
        if(state != State.UNPACKED) return;
        if(session ==null ||session!= tag) return;
        mainHandler.post(()->this.notifyError(err));
    }

    @Override
    public PlayerOption getPlayerOption() {
        threadChecker.logCaller();
        if(null==session) return new PlayerOption();
        if(null== session.playerImpl) return new PlayerOption();
        return session.playerImpl.getPlayerOption();
    }

    public enum State {
        CREATED, UNPACKED, PACKED, RELEASED;
        /**
         * Returns a new array in declaration order on each call, so callers may change it freely.
         */
        public static State[] all(){
            return new State[]{CREATED, UNPACKED, PACKED, RELEASED};
        }
    }

    /**
     * One load attempt: its params, saved state and preparer are fixed at construction,
     * onSpecReady fills in initConfig, streamType and analyticsSink, and attachPlayer sets
     * playerImpl.
     */
    public static class PlaybackSession {
        public final VdoInitParams params;
        public final LoadSpecPreparer controller;
        public PlaybackHost.InitConfig initConfig;
        public PlaybackHost playerImpl; // attached player, null until the media is prepared
        public StreamType streamType;
        public AnalyticsSink analyticsSink;
        public final PlaybackState playbackState;
        public PlaybackSession(String mediaId, VdoInitParams params, Player player, PlaybackState playbackState, Context context, LoadSpecPreparer.Callback loadCallback) {
            this.params = params;
            this.playbackState = playbackState;
            // Whether the player already plays the same offline media is computed once here and
            // handed to the preparer.
            boolean playingSameOfflineMedia = VdoUtils.isPlayingSameOfflineMedia(player, params);
            controller = new LoadSpecPreparer(context, mediaId, params, playbackState, playingSameOfflineMedia, DbAdapter.getInstance(context), loadCallback);
        }
        /**
         * The preparer is released first; an attached implementation is then stopped, released and
         * disposed, in that order.
         */
        public void release() {
            controller.release();
            if(null!= playerImpl){
                playerImpl.stop();
                playerImpl.release();
                playerImpl.dispose();
            }
        }
    }

}
