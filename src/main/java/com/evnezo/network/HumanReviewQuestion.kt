/*
 * Holds one review question's text, type, optional choices, a required value that defaults to 1,
 * and an order index.
 */
package com.evnezo.network

data class HumanReviewQuestion(
    val id: Long,
    val question_text: String,
    val question_type: String,
    val options: List<String>? = null,
    val required: Int = 1,
    val order_index: Int = 0
)
