package com.evnezo.network

/**
 * One assigned review task with its reward, instructions and deadline; the require_ flags are
 * stored as Ints, and device_id and deadline_at may be null.
 */
data class HumanReviewAssignment(
    val id: Long,
    val task_id: Long,
    val worker_id: Long,
    val device_id: Long?,
    val status: String,
    val reward_amount: Double,
    val title: String,
    val task_type: String,
    val target_url: String,
    val instructions: String,
    val estimated_time_seconds: Int,
    val require_screenshot: Int,
    val require_screen_recording: Int,
    val require_written_feedback: Int,
    val require_rating: Int,
    val deadline_at: String?,
    val risk_score: Int,
)
