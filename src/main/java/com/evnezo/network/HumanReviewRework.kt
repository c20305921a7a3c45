/*
 * Fetches a rework payload for one submission and hands it to the payload callback; no refresh
 * follows.
 */
package com.evnezo.network

internal suspend fun requestHumanReviewRework(setLoading: (Boolean) -> Unit, setPayload: (HumanReviewPayload?) -> Unit, item: HumanReviewSubmission, setMessage: (String?) -> Unit, activity: HumanReviewTaskActivity) {
    setLoading(true)
    runCatching {
        // A null data field is passed through to setPayload as null.
        setPayload(ApiClient.service.humanReviewRework(mapOf("assignment_id" to item.assignment_id)).data)
        setMessage(null)
    }.onFailure { setMessage(it.message ?: activity.getString(R.string.hr_rework_failed)) }
    setLoading(false)
}
