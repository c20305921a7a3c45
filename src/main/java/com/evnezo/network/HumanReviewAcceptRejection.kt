/*
 * Asks the server to accept the rejection of one assignment, reports the result through the
 * message callback, and calls refresh only when the request succeeds.
 */
package com.evnezo.network

internal suspend fun acceptHumanReviewRejection(
    setLoading: (Boolean) -> Unit,
    item: HumanReviewSubmission,
    setMessage: (String?) -> Unit,
    activity: HumanReviewTaskActivity,
    refresh: () -> Unit
) {
    setLoading(true)
    runCatching {
        val res = ApiClient.service.humanReviewAcceptRejection(mapOf("assignment_id" to item.assignment_id))
        // A non-null error field is thrown, so onFailure shows the server's own text.
        res.error?.let { throw IllegalStateException(it) }
        setMessage(activity.getString(R.string.hr_accept_rejection_done))
        refresh()
    }.onFailure { setMessage(it.message ?: activity.getString(R.string.hr_accept_rejection_failed)) }
    setLoading(false)
}
