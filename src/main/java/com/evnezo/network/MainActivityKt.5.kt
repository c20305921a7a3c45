package com.evnezo.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the hidden-history marker, restores the token from the session if needed and fetches the task history.
private fun refreshHistory(
    scope: CoroutineScope,
    store: SettingsStore,
    tasksState: MutableState<List<TaskHistoryItem>>,
    hiddenBeforeState: MutableState<Long>,
    messageState: MutableState<String?>,
) {
    scope.launch {
        try {
            // The marker is loaded even when the session check then stops the fetch.
            hiddenBeforeState.setHistoryHiddenBefore(store.getHiddenHistoryBeforeTaskId())
            val session = store.getSession()
            if (TokenHolder.token.isNullOrBlank()) TokenHolder.token = session.token
            // Still blank after copying from the stored session means no usable token exists, so
            // the fetch is skipped.
            if (TokenHolder.token.isNullOrBlank()) {
                messageState.value = "Сессия истекла. Войдите в аккаунт снова."
                return@launch
            }
            val response = ApiClient.service.taskHistory()
            // A server error leaves the current list untouched. Missing data shows as an empty
            // list.
            if (response.error != null) messageState.value = response.error
            else tasksState.value = response.data ?: emptyList()
        } catch (t: Throwable) {
            // A 401 is recognised only by its text in the message. Any other failure shows its raw
            // message, which may be null.
            messageState.value = if (t.message?.contains("401") == true) "Сессия истекла. Выйдите и войдите снова." else t.message
        }
    }
}

// Hides every task up to and including the newest one currently listed.
private fun hideAllHistory(
    tasks: List<TaskHistoryItem>,
    scope: CoroutineScope,
    store: SettingsStore,
    hiddenBeforeState: MutableState<Long>,
    tasksState: MutableState<List<TaskHistoryItem>>,
) {
    // The marker is one past the newest listed id, so that task is hidden too. For example, ids 5,
    // 9 and 12 give 13. An empty list gives 1.
    val hiddenBefore = (tasks.maxOfOrNull { it.id } ?: 0L) + 1L
    scope.launch {
        store.setHiddenHistoryBeforeTaskId(hiddenBefore)
        hiddenBeforeState.setHistoryHiddenBefore(hiddenBefore)
        tasksState.value = emptyList()
    }
}

internal fun MutableState<Long>.setHistoryHiddenBefore(value: Long) { this.value = value }

private val MutableState<Long>.historyHiddenBefore get() = value

private val MutableState<String?>.historyMessage get() = value

private val MutableState<List<TaskHistoryItem>>.historyTasks get() = value

@Composable
private fun StatCard(label: String, value: String, modifier: Modifier) {
    Card(modifier = modifier, colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
            Text(label, color = mnMuted, style = MaterialTheme.typography.labelMedium)
            Text(value, color = mnText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
        }
    }
}
