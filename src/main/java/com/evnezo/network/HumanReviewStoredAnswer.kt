/*
 * Saved answer for one question id, where the text and the screenshot asset id may each be null.
 */
package com.evnezo.network

data class HumanReviewStoredAnswer(
    val question_id: Long,
    val answer_text: String? = null,
    val screenshot_asset_id: String? = null
)
