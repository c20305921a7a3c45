/*
 * Suspend function object that runs the accept request for one task against loading, payload and
 * message states owned by the caller. The caller must invoke it from a coroutine.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState

// Accepts the task and stores the returned payload; any failure is shown through the message state.
class HumanReviewAcceptTask(
    private val task: HumanReviewTask,
    private val activity: HumanReviewTaskActivity,
    private val loading: MutableState<Boolean>,
    private val payload: MutableState<HumanReviewPayload?>,
    private val message: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        loading.value = true
        runCatching {
            // The session check comes first, so if it throws, the request is skipped and the error
            // goes to the message.
            activity.ensureSession(activity)
            val response = ApiClient.service.humanReviewAccept(mapOf("task_id" to task.id))
            payload.value = response.data
            message.value = null
        }.onFailure {
            message.value = it.message ?: activity.getString(R.string.hr_accept_failed)
        }
        // Runs after both paths, so loading never stays true after a caught failure.
        loading.value = false
    }
}
