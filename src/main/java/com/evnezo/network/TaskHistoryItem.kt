/*
 * Holds one task history row: type, status and chunk progress counts.
 */
package com.evnezo.network

data class TaskHistoryItem(
    val id: Long,
    val title: String,
    val task_type: String,
    val status: String,
    val completed_chunks: Int,
    val total_chunks: Int,
    val created_at: String
)
