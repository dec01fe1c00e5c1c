/*
 * Provides Cast framework doubles for Robolectric tests. The session manager hands out a chosen
 * current session and keeps its listeners in a list. The session reports connected and holds a
 * volume and one cast listener. The media client records each command in the shared calls list and
 * returns whatever state a test writes into its public fields. Tests build a Client, wrap it with
 * session(client), set it as Manager.current or pass it to a captured listener, and give
 * castContext(manager) to the code under test. Nothing here clears the static calls list, so a
 * test that checks it clears it first.
 */
package com.ralronia.aegis.cast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Doubles of the Cast framework's session objects, since no Google Play services device is here.
 * CastContext, CastSession and RemoteMediaClient have constructors that need Play services, so
 * their instances are made without running one; the doubles override every member the SDK calls.
 */
public final class CastFakes {

    /** What the receiver was asked, in order. */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Creates an instance through sun.misc.Unsafe.allocateInstance, which runs no constructor.
     * Every field, inherited or with an initializer, therefore holds its Java default (null, 0,
     * false) until set. Any reflective failure, such as a JVM without that class, is rethrown as
     * an AssertionError so the test fails at once.
     */
    public static <T> T allocate(Class<T> type) {
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A CastContext whose getSessionManager() gives this manager. */
    public static CastContext castContext(SessionManager manager) {
        CastContext context = allocate(CastContext.class);
        // No constructor ran, so this reflective write of the field zzg is the only state the
        // context holds; its other fields stay at their defaults.
        ReflectionHelpers.setField(context, "zzg", manager);
        return context;
    }

    /**
     * Allocated without a constructor, so a test must assign the playerState, mediaInfo and other
     * fields it needs; unset ones read 0, false or null.
     */
    public static Client client() {
        return allocate(Client.class);
    }

    public static FakeSession session(Client client) {
        // Allocated the same way; only the client is set, so volume starts at 0.0 and castListener
        // at null until the code under test adds one.
        FakeSession session = allocate(FakeSession.class);
        session.client = client;
        return session;
    }

    /**
     * Unlike the other doubles it is built by a real constructor, so its listeners list is
     * initialised. Tests call listeners.get(0) to raise session events by hand, and current stays
     * null until a test sets it.
     */
    public static final class Manager extends SessionManager {
        public CastSession current;
        public final List<SessionManagerListener<?>> listeners = new ArrayList<>();

        public Manager() {
            super(null, RuntimeEnvironment.getApplication());
        }

        @Override
        public CastSession getCurrentCastSession() {
            return current;
        }

        @Override
        public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            // The listener type is ignored: every listener joins one list in the order added, and
            // a listener added twice appears twice.
            listeners.add(listener);
        }

        @Override
        public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            // Removes only the first matching entry, so a duplicate registration would leave one
            // behind; tests assert the list is empty after teardown.
            listeners.remove(listener);
        }

        @Override
        public void endCurrentSession(boolean stopCasting) {
            // Only records the call; current is left unchanged, so a test that expects the session
            // gone must clear current itself.
            calls.add("endCurrentSession");
        }
    }

    /**
     * Holds a single Cast.Listener rather than a list, so a second addCastListener replaces the
     * first.
     */
    public static final class FakeSession extends CastSession {
        public Client client;
        public double volume;
        public Cast.Listener castListener;

        private FakeSession() {
            super(null, null, null, null, null, null);
        }

        @Override
        public RemoteMediaClient getRemoteMediaClient() {
            return client;
        }

        @Override
        public boolean isConnected() {
            // Reported connected whatever else is set, so code under test treats any session it is
            // given as live.
            return true;
        }

        @Override
        public double getVolume() {
            return volume;
        }

        @Override
        public void setVolume(double volume) {
            // Stored exactly as given with no clamping, so a test reads back the value the code
            // under test computed, e.g. 0.65 for a bar at 13 of 20.
            this.volume = volume;
        }

        @Override
        public void addCastListener(Cast.Listener listener) {
            castListener = listener;
        }

        @Override
        public void removeCastListener(Cast.Listener listener) {
            // Clears only when the same listener is passed, so removing a stale listener keeps the
            // current one.
            if (castListener == listener) castListener = null;
        }
    }

    /** The receiver's media channel: keeps what was loaded and reports the state the test sets. */
    public static final class Client extends RemoteMediaClient {
        /**
         * Getter-backed fields a test assigns to script what the receiver reports; changing them
         * notifies nobody, so a test calls callback.onStatusUpdated() itself afterwards.
         */
        public int playerState;
        public boolean paused;
        public long position;
        public long duration;
        public MediaInfo mediaInfo;
        public MediaStatus status;
        /**
         * loaded keeps only the latest load request; callback and progressListener each keep one
         * registration, captured so a test can invoke them directly.
         */
        public MediaLoadRequestData loaded;
        public RemoteMediaClient.Callback callback;
        public RemoteMediaClient.ProgressListener progressListener;

        private Client() {
            super(null);
        }

        /**
         * Appends the command name to the shared calls list and returns null instead of a
         * PendingResult, so code that used the result would hit a NullPointerException.
         */
        private PendingResult<MediaChannelResult> call(String name) {
            calls.add(name);
            return null;
        }

        @Override
        public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
            loaded = request;
            return call("load");
        }

        @Override
        public PendingResult<MediaChannelResult> play() {
            return call("play");
        }

        @Override
        public PendingResult<MediaChannelResult> pause() {
            return call("pause");
        }

        @Override
        public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
            // The target goes into the entry: a seek to 3000 ms is logged as seek 3000, so tests
            // check where a seek went.
            return call("seek " + options.getPosition());
        }

        @Override
        public PendingResult<MediaChannelResult> stop() {
            return call("stop");
        }

        @Override
        public PendingResult<MediaChannelResult> requestStatus() {
            return call("requestStatus");
        }

        @Override
        public void registerCallback(RemoteMediaClient.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void unregisterCallback(RemoteMediaClient.Callback callback) {
            if (this.callback == callback) this.callback = null;
        }

        @Override
        public boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long periodMs) {
            // periodMs is ignored and true is returned; progress reaches the listener only when a
            // test calls onProgressUpdated.
            progressListener = listener;
            return true;
        }

        @Override
        public void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
            if (progressListener == listener) progressListener = null;
        }

        @Override
        public int getPlayerState() {
            return playerState;
        }

        @Override
        public boolean isPaused() {
            return paused;
        }

        @Override
        public boolean hasMediaSession() {
            // A media session counts as present exactly when mediaInfo is set, so assigning
            // mediaInfo makes the receiver appear to hold media.
            return mediaInfo != null;
        }

        @Override
        public MediaInfo getMediaInfo() {
            return mediaInfo;
        }

        @Override
        public MediaStatus getMediaStatus() {
            return status;
        }

        @Override
        public long getApproximateStreamPosition() {
            return position;
        }

        @Override
        public long getStreamDuration() {
            return duration;
        }
    }
}
