/*
 * Describes a chat thread: context_id, customer_id, worker_id, last_message and updated_at default
 * to null, and unread_count defaults to zero.
 */
package com.evnezo.network

data class ChatThread(
    val id: Long,
    val context_type: String,
    val context_id: Long? = null,
    val subject: String,
    val status: String,
    val customer_id: Long? = null,
    val worker_id: Long? = null,
    val unread_count: Int = 0,
    val last_message: String? = null,
    val updated_at: String? = null
)
