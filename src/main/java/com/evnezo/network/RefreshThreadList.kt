package com.evnezo.network

import androidx.compose.runtime.MutableState

private suspend fun refreshThreadList(
    loading: MutableState<Boolean>,
    activity: ChatActivity,
    threads: MutableState<List<ChatThread>>,
    error: MutableState<String?>,
) {
    setLoading(loading, true)
    try {
        ensureSession(activity)
        val resp = ApiClient.service.chatThreads()
        // A missing list becomes empty rather than keeping the previous threads.
        setThreads(threads, resp.data ?: emptyList())
        setError(error, null)
    } catch (e: Throwable) {
        setError(error, e.message)
    }
    // This runs after the catch, so loading clears on failure too.
    setLoading(loading, false)
}
