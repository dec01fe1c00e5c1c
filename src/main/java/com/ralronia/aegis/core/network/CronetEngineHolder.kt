/*
 * Keeps one process-wide CronetEngine with Brotli, HTTP/2 and QUIC enabled. It is built on the
 * first getOrCreate call under a class lock, and later calls return that same holder and ignore
 * their context.
 */
package com.ralronia.aegis.core.network

import android.content.Context
import org.chromium.net.CronetEngine

class CronetEngineHolder private constructor(context: Context?) {
    val engine: CronetEngine =
        CronetEngine.Builder(context).enableBrotli(true).enableHttp2(true).enableQuic(true).build()

    companion object {
        var instance: CronetEngineHolder? = null
            private set

        fun getOrCreate(context: Context?): CronetEngineHolder? {
            synchronized(CronetEngineHolder::class.java) {
                if (null == instance) {
                    instance = CronetEngineHolder(context)
                }
            }
            return instance
        }
    }
}
