package com.ralronia.aegis.core.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DrmHelper {
    // Returns a callback that passes the latest value on after delayMillis, keeping at most one pending job
    fun debounce(scope: CoroutineScope, delayMillis: Long,
                 callback: (Any?) -> Unit): (Any?) -> Unit {
        var job: Job? = null
        var latestValue: Any? = null

        // Later values are not scheduled separately. They replace latestValue, and the running job
        // sends whichever value is newest when its delay ends.
        return { value: Any? ->
            latestValue = value
            // A new job starts only after the previous one finishes, so at most one callback fires
            // per delay window.
            if (job == null || job!!.isCompleted) {
                job = scope.launch {
                    delay(delayMillis)
                    callback(latestValue)
                }
            }
        }
    }
}
