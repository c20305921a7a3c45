/*
 * Sends a dispute for one assignment with a fixed note from string resources, then refreshes only
 * on success.
 */
package com.evnezo.network

internal suspend fun disputeHumanReviewSubmission(
    setLoading: (Boolean) -> Unit,
    item: HumanReviewSubmission,
    activity: HumanReviewTaskActivity,
    setMessage: (String?) -> Unit,
    refresh: () -> Unit
) {
    setLoading(true)
    runCatching {
        val res = ApiClient.service.humanReviewDispute(
            mapOf("assignment_id" to item.assignment_id, "note" to activity.getString(R.string.hr_dispute_default_note))
        )
        // A server error is thrown so onFailure shows its text instead of the generic failure
        // string.
        res.error?.let { throw IllegalStateException(it) }
        setMessage(activity.getString(R.string.hr_dispute_sent))
        refresh()
    }.onFailure { setMessage(it.message ?: activity.getString(R.string.hr_dispute_failed)) }
    // Reached on both paths because runCatching absorbs the failure.
    setLoading(false)
}
