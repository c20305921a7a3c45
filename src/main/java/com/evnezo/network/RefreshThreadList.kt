/*
 * Reloads the thread list while flagging loading, clearing the error on success and recording the
 * message on failure.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState

internal suspend fun refreshThreadList(
    loading: MutableState<Boolean>,
    activity: ChatActivity,
    threads: MutableState<List<ChatThread>>,
    error: MutableState<String?>,
) {
    loading.value = true
    try {
        ensureSession(activity)
        val resp = ApiClient.service.chatThreads()
        threads.value = resp.data ?: emptyList()
        error.value = null
    } catch (e: Throwable) {
        error.value = e.message
    }
    // Reached on both paths, since the catch takes any Throwable.
    loading.value = false
}
