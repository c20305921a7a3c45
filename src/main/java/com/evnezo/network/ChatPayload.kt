/*
 * Bundles a ChatThread with a list of ChatMessage values.
 */
package com.evnezo.network

data class ChatPayload(
    val thread: ChatThread,
    val messages: List<ChatMessage>
)
