/*
 * Loads one thread's messages into the active state and starts a thread-list refresh in the given
 * scope; failures set the error message.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun loadThread(
    threadId: Long,
    activity: ChatActivity,
    active: MutableState<ChatPayload?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    threads: MutableState<List<ChatThread>>,
    error: MutableState<String?>,
) {
    try {
        ensureSession(activity)
        val resp = ApiClient.service.chatMessages(threadId)
        active.value = resp.data
        // Not awaited, so the refresh runs independently of this call.
        scope.launch { refreshThreadList(loading, activity, threads, error) }
    } catch (e: Throwable) {
        error.value = e.message
    }
}
