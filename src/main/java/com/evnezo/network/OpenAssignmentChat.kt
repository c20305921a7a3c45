/*
 * Asks the server to open a chat thread for a human review assignment and, if one comes back,
 * loads its messages through loadThread, which also refreshes the thread list.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun openAssignmentChat(
    assignmentId: Long,
    activity: ChatActivity,
    scope: CoroutineScope,
    active: MutableState<ChatPayload?>,
    loading: MutableState<Boolean>,
    threads: MutableState<List<ChatThread>>,
    error: MutableState<String?>,
) {
    try {
        ensureSession(activity)
        val resp = ApiClient.service.chatThreadOpen(
            mapOf(
                "context_type" to "human_review_assignment",
                "context_id" to assignmentId,
                "subject" to "Human Review #$assignmentId",
            ),
        )
        // A null data field skips loading without any error; failures inside loadThread are caught
        // there.
        resp.data?.let { thread -> loadThread(thread.id, activity, active, scope, loading, threads, error) }
    } catch (e: Throwable) {
        error.value = e.message
    }
}
