/*
 * Reloads the available tasks and the submissions into Compose state after making sure a session
 * exists, clearing the message on success.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState

internal suspend fun refreshHumanReview(activity: HumanReviewTaskActivity, loading: MutableState<Boolean>, tasks: MutableState<List<HumanReviewTask>>, submissions: MutableState<List<HumanReviewSubmission>>, message: MutableState<String?>) {
    loading.value = true
    runCatching {
        activity.ensureSession(activity)
        // If the submissions request then fails, tasks keeps the new list while submissions keeps
        // its old one.
        tasks.value = ApiClient.service.humanReviewAvailable().data.orEmpty()
        submissions.value = ApiClient.service.humanReviewSubmissions().data.orEmpty()
        message.value = null
    }.onFailure { message.value = it.message ?: activity.getString(R.string.hr_unable_load_tasks) }
    loading.value = false
}
