/*
 * Task unit returned by NetworkApi.claim; snake_case names mirror the response fields.
 */
package com.evnezo.network

data class NextChunk(
    val id: Long,
    val task_type: String,
    val input_data: String,
    val checksum: String? = null,
    val timeout_seconds: Int,
    val reward_credits: Double? = null
)
