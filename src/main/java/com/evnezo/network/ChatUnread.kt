/*
 * Wraps a single unread count as a plain Int.
 */
package com.evnezo.network

data class ChatUnread(
    val unread: Int
)
