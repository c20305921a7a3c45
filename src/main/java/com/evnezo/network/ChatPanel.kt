/*
 * Draws the chat screen as a composable object: a title, a refresh button and any error, then
 * either the thread list or one open thread with its messages and a draft box. The view is chosen
 * by active: null shows the threads, a payload shows that thread. Every network call is launched
 * in scope and reports back only through the MutableStates handed in by the caller (loading,
 * threads, error, active, message), so a write to any of them recomposes this panel. loading
 * disables the refresh button and the thread rows while it is true.
 */
package com.evnezo.network

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatPanel(private val scope: CoroutineScope, private val activity: ChatActivity, private val loading: MutableState<Boolean>, private val threads: MutableState<List<ChatThread>>, private val error: MutableState<String?>, private val active: MutableState<ChatPayload?>, private val message: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke(){
        Column(
            modifier = Modifier
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.chat_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
            )
            // Reloads the thread list; disabled while loading is true, so a second tap cannot
            // start another load while one runs.
            Button(
                onClick = { scope.launch { refreshThreadList(loading, activity, threads, error) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
            ) {
                Text(stringResource(R.string.chat_refresh))
            }
            // Shown above both views, so an error from a refresh, a thread load or a send stays
            // visible after switching views until a later call resets it.
            error.value?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // No open thread: show the list, and the placeholder text when it is empty.
            if (active.value == null) {
                if (threads.value.isEmpty()) {
                    Text(
                        text = stringResource(R.string.chat_no_threads),
                        color = mnMuted,
                    )
                }
                threads.value.forEach { thread ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = mobileNodeCardColors(),
                        border = mobileNodeCardBorder(),
                    ) {
                        // Opening a row hands loadThread the same loading, threads and error
                        // states that refresh uses, and the row ignores taps while loading is
                        // true.
                        ChatThreadItem(
                            thread = thread,
                            loading = loading,
                            onOpen = { scope.launch { loadThread(thread.id, activity, active, scope, loading, threads, error) } },
                        )
                    }
                }
            } else {
                // Safe to unwrap here only because this else branch runs when active.value is
                // non-null in this same composition pass.
                val payload = active.value!!
                Text(
                    text = payload.thread.subject,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Clears active before launching the reload, so the list view shows at once with
                // the old threads until the new list arrives; this button is not disabled by
                // loading.
                Button(
                    onClick = {
                        active.value = null
                        scope.launch { refreshThreadList(loading, activity, threads, error) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.chat_back_to_threads))
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(mnPanel)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Reads active.value again rather than payload; both are the same object
                    // within one pass.
                    active.value!!.messages.forEach { item ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = mobileNodeCardColors(),
                            border = mobileNodeCardBorder(),
                        ) {
                            ChatMessageItem(item)
                        }
                    }
                }
                // The draft lives in message, so it survives switching away from the panel's
                // recomposition and is only cleared by sendChatMessage after a successful send.
                OutlinedTextField(
                    value = message.value,
                    onValueChange = { message.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.chat_message_hint)) },
                    minLines = 2,
                )
                // Takes the thread id and the trimmed draft at tap time; e.g. a draft of "  hi "
                // is sent as "hi", while "   " sends nothing.
                Button(
                    onClick = {
                        val id = active.value!!.thread.id
                        val text = message.value.trim()
                        // Blank messages are not sent
                        if (text.isNotBlank()) {
                            // This button is not disabled by loading or by a send in flight, so
                            // quick repeated taps can launch the same text more than once before
                            // the draft is cleared.
                            scope.launch { activity.sendChatMessage(id, text, message, active, error) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.chat_send_message))
                }
            }
        }
    }
}
