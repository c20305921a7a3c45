package com.evnezo.network

import android.annotation.SuppressLint
import android.content.Context

/**
 * Holds the application context for code that runs outside an activity (ApiClient's headers,
 * heartbeats). Activities and the node cycle set it before their first request.
 */
@SuppressLint("StaticFieldLeak")
object AppContextHolder {
    lateinit var context: Context

    @JvmName("assignContext")
    fun setContext(value: Context) {
        context = value
    }

    /**
     * Stops the node running on this device: the periodic worker and the foreground service.
     */
    fun stopLocal() {
        ComputeWorker.stop(context)
        NodeForegroundService.stop(context)
    }
}
