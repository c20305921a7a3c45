package com.evnezo.network

/**
 * Body for submitting one answer; the screenshot asset id is optional.
 */
data class HumanReviewAnswerRequest(val question_id: Long, val answer_text: String, val screenshot_asset_id: String? = null)
