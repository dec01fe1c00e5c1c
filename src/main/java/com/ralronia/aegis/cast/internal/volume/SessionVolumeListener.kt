package com.ralronia.aegis.cast.internal.volume

import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * Gives no-op defaults for every session callback so implementers override only the ones they
 * handle, here started, resumed and ended.
 */
internal interface SessionVolumeListener<T : Session> : SessionManagerListener<T> {

    override fun onSessionResuming(session: T, sessionId: String) {
        // do nothing by default
    }

    override fun onSessionResumed(session: T, wasSuspended: Boolean) {
        // do nothing by default
    }

    override fun onSessionResumeFailed(session: T, error: Int) {
        // do nothing by default
    }

    override fun onSessionStarting(session: T) {
        // do nothing by default
    }

    override fun onSessionStartFailed(session: T, error: Int) {
        // do nothing by default
    }

    override fun onSessionEnding(session: T) {
        // do nothing by default
    }

    override fun onSessionSuspended(session: T, reason: Int) {
        // do nothing by default
    }
}
