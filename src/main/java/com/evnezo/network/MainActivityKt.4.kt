package com.evnezo.network

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists tasks from the coordinator, minus those hidden locally by the stored id threshold.
 */
@Composable
private fun HistoryScreen(modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val store = remember { SettingsStore(AppContextHolder.context) }
    var tasks by remember { mutableStateOf<List<TaskHistoryItem>>(emptyList()) }
    // Tasks with id >= hiddenBeforeId are shown; 0 hides nothing.
    var hiddenBeforeId by remember { mutableStateOf(0L) }
    var message by remember { mutableStateOf<String?>(null) }

    fun refresh() {
        scope.launch {
            val token = store.getCoordinatorToken()
            val base = store.getCoordinatorUrl()
            withContext(Dispatchers.IO) {
                runCatching {
                    // Read in the same IO block as the fetch, so the threshold and the list come
                    // from one refresh.
                    hiddenBeforeId = store.getHistoryHiddenBeforeId()
                    val arr = requestTaskHistory(base, token)
                    // opt* getters fall back to 0 or "" when a key is missing, so an incomplete
                    // entry still lists. An id of 0 is hidden once the threshold is above 0.
                    tasks = (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        TaskHistoryItem(
                            id = o.optLong("id"),
                            title = o.optString("title"),
                            task_type = o.optString("task_type"),
                            status = o.optString("status"),
                            total_chunks = o.optInt("total_chunks"),
                            completed_chunks = o.optInt("completed_chunks"),
                            created_at = o.optString("created_at"),
                        )
                    }
                }.onFailure { message = it.message ?: "History failed" }
            }
        }
    }

    // Keyed on Unit, so it loads once each time the screen enters composition.
    LaunchedEffect(Unit) {
        refresh()
    }

    val visible = tasks.filter { it.id >= hiddenBeforeId }

    Column(
        modifier = modifier.fillMaxSize().background(mnBg).padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.task_history), modifier = Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
            OutlinedButton(
                onClick = {
                    // Hides the listed tasks locally; nothing is deleted on the server.
                    val latestId = visible.maxOfOrNull { it.id }
                    if (latestId != null && latestId > 0) {
                        // State is set first so the list empties at once. The stored copy is what
                        // survives the next refresh.
                        hiddenBeforeId = latestId + 1
                        scope.launch(Dispatchers.IO) {
                            runCatching { store.setHistoryHiddenBeforeId(latestId + 1) }
                            message = "History cleared"
                            // The confirmation shows for 2.5 s.
                            delay(2500)
                            message = null
                        }
                    }
                },
                enabled = visible.isNotEmpty(),
                border = mobileNodeCardBorder(),
            ) { Text(stringResource(R.string.delete)) }
        }
        message?.let {
            // Any message containing "cleared" gets the success colour; every other message gets
            // the error colour.
            Text(it, color = if (it.contains("cleared", ignoreCase = true)) mnSuccess else MaterialTheme.colorScheme.error)
        }
        if (visible.isEmpty()) {
            Text(stringResource(R.string.no_tasks), color = mnMuted)
        } else {
            visible.forEach { task ->
                Card(modifier = Modifier.fillMaxWidth(), colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(task.title, fontWeight = FontWeight.Bold)
                        Text(
                            "${task.task_type} · ${task.status} · ${task.completed_chunks}/${task.total_chunks}",
                            color = mnMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(task.created_at, color = mnMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/**
 * The preview shows the Compute section with the bottom bar.
 */
@Preview(showBackground = true)
@Composable
fun AppPreview() {
    MobileNodeNetworkTheme {
        Scaffold(
            bottomBar = {
                AppBottomBar(AppSection.Compute) {}
            },
        ) { innerPadding ->
            ComputeScreen(Modifier.padding(innerPadding))
        }
    }
}
