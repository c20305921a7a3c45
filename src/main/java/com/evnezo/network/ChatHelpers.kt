package com.evnezo.network

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Shared by the chat helpers (LoadThread.kt, RefreshThreadList.kt, OpenAssignmentChat.kt): reads the
 * stored session only when the in-memory token is null or blank, so an existing token is kept.
 */
internal suspend fun ensureSession(activity: ChatActivity) {
    if (TokenHolder.token.isNullOrBlank()) TokenHolder.token = SettingsStore(activity).getSession().token
}

/**
 * Sends [text] to the thread, then clears the draft and reloads the open thread so the message
 * shows. A failure or a server-reported error lands in [error] and keeps the draft.
 */
internal suspend fun ChatActivity.sendChatMessage(
    threadId: Long,
    text: String,
    message: MutableState<String>,
    active: MutableState<ChatPayload?>,
    error: MutableState<String?>,
) {
    try {
        ensureSession(this)
        val res = ApiClient.service.chatMessageSend(mapOf("thread_id" to threadId, "message_text" to text))
        res.error?.let { throw IllegalStateException(it) }
        message.value = ""
        active.value = ApiClient.service.chatMessages(threadId).data
        error.value = null
    } catch (e: Throwable) {
        error.value = e.message
    }
}

/** One row of the thread list; tapping it opens the thread unless a load is running. */
@Composable
internal fun ChatThreadItem(thread: ChatThread, loading: MutableState<Boolean>, onOpen: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(enabled = !loading.value, onClick = onOpen).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(thread.subject, style = MaterialTheme.typography.titleMedium)
        thread.last_message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = mnMuted) }
        if (thread.unread_count > 0) Text(stringResource(R.string.chat_unread, thread.unread_count))
    }
}

/** One message of the open thread: sender, text and time. */
@Composable
internal fun ChatMessageItem(item: ChatMessage) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.sender_email ?: item.sender_role, style = MaterialTheme.typography.labelMedium, color = mnMuted)
        Text(item.message_text)
        Text(item.created_at, style = MaterialTheme.typography.bodySmall, color = mnMuted)
    }
}
