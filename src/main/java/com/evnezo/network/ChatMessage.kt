/*
 * Holds one message of a chat thread; sender_email defaults to null when not passed.
 */
package com.evnezo.network

data class ChatMessage(
    val id: Long,
    val thread_id: Long,
    val sender_id: Long,
    val sender_role: String,
    val sender_email: String? = null,
    val message_text: String,
    val created_at: String
)
