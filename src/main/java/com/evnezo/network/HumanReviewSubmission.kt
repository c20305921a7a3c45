/*
 * Describes one submitted assignment with its task details, status and reward; the timing, review
 * note and fraud score fields default to null when absent.
 */
package com.evnezo.network

data class HumanReviewSubmission(
    val assignment_id: Long,
    val task_id: Long,
    val status: String,
    val reward_amount: Double,
    val submitted_at: String? = null,
    val reviewed_at: String? = null,
    val review_note: String? = null,
    val time_spent_seconds: Int? = null,
    val fraud_score: Int? = null,
    val title: String,
    val task_type: String,
    val target_url: String
)
