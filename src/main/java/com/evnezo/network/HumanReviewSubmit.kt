/*
 * Submits answers for a human-review assignment to the API and reports the result through shared
 * Compose state and a callback. The submit function raises the busy flag and checks the screenshot
 * requirement. It then sends one answer per question, and on success shows a confirmation and
 * navigates back. Any failure becomes a shown message instead.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CancellationException

suspend fun submitHumanReview(
        payload: HumanReviewPayload,
        activity: HumanReviewTaskActivity,
        onBack: () -> Unit,
        busyDelegate: MutableState<Boolean>,
        proofAssetDelegate: MutableState<String?>,
        answers: SnapshotStateMap<Long, String>,
        elapsedDelegate: MutableState<Int>,
        onMessage: (String) -> Unit,
        localMessageDelegate: MutableState<String?>
    ) {
        busyDelegate.value = true
        try {
            // A required screenshot counts as missing when the proof asset is null, empty or
            // whitespace, and the thrown resource text becomes the shown message.
            if (payload.assignment.require_screenshot == 1 && proofAssetDelegate.value.isNullOrBlank()) {
                throw IllegalStateException(activity.getString(R.string.hr_screenshot_required_before_submit))
            }
            // Every question gets an entry, with an empty string when unanswered, and all entries
            // share one proof asset, or null when blank.
            val response = ApiClient.service.humanReviewSubmit(
                HumanReviewSubmitRequest(
                    payload.assignment.id,
                    payload.questions.map { question ->
                        HumanReviewAnswerRequest(
                            question.id,
                            answers[question.id].orEmpty(),
                            proofAssetDelegate.value?.takeIf { it.isNotBlank() }
                        )
                    },
                    elapsedDelegate.value
                )
            )
            // A non-null error field counts as failure even though the call itself returned.
            if (response.error != null) {
                throw IllegalStateException(response.error)
            }
            showMessage(onMessage, localMessageDelegate, activity.getString(R.string.hr_submitted))
            onBack()
        } catch (t: Throwable) {
            // Cancellation is rethrown rather than shown as a failure message.
            if (t is CancellationException) throw t
            showMessage(onMessage, localMessageDelegate, t.message ?: activity.getString(R.string.hr_submit_failed))
        }
        // Reached after both paths because the catch takes every Throwable but cancellation, so
        // the busy flag clears whether the submit succeeded or failed.
        busyDelegate.value = false
    }

// Stores the message locally and forwards it to the caller.
internal fun showMessage(
        onMessage: (String) -> Unit,
        localMessageDelegate: MutableState<String?>,
        message: String
    ) {
        localMessageDelegate.value = message
        onMessage(message)
    }
