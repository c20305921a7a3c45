/*
 * Describes a human review job: target URL, instructions, worker count, per-worker reward and
 * required submissions.
 */
package com.evnezo.network

/**
 * The require_ fields are Ints that default to 1, except require_screen_recording, which defaults
 * to 0.
 */
data class HumanReviewTask(
    val id: Long,
    val title: String,
    val task_type: String,
    val target_url: String,
    val instructions: String,
    val estimated_time_seconds: Int,
    val number_of_workers: Int,
    val reward_per_worker: Double,
    val total_price: Double? = null,
    val require_screenshot: Int = 1,
    val require_screen_recording: Int = 0,
    val require_written_feedback: Int = 1,
    val require_rating: Int = 1,
    val deadline_at: String? = null,
    val risk_score: Int = 0,
    val target_countries: List<String>? = null,
    val target_languages: List<String>? = null
)
