/*
 * Bundles an assignment id with its list of answers and the seconds spent on it.
 */
package com.evnezo.network

data class HumanReviewSubmitRequest(
    val assignment_id: Long,
    val answers: List<HumanReviewAnswerRequest>,
    val time_spent_seconds: Int
)
