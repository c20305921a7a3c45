/*
 * Composable card that shows one review task's title, metadata, target URL, trimmed instructions
 * and requirement flags, followed by a full-width accept button. The button runs the same sequence
 * as HumanReviewAcceptTask inline, in the given scope, writing to loading, payload and message
 * states owned by the caller. Loading also drives the button's enabled flag, so every card given
 * the same state is disabled while a request runs.
 */
package com.evnezo.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun HumanReviewTaskCard(
    task: HumanReviewTask,
    activity: HumanReviewTaskActivity,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    payload: MutableState<HumanReviewPayload?>,
    message: MutableState<String?>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(task.title, style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(
                R.string.hr_task_meta,
                task.task_type,
                task.estimated_time_seconds,
                task.reward_per_worker,
            ),
        )
        Text(task.target_url, style = MaterialTheme.typography.bodySmall)
        // Only the first 260 characters are shown; shorter instructions appear in full.
        Text(task.instructions.take(260), style = MaterialTheme.typography.bodySmall)
        Text(
            stringResource(
                R.string.hr_task_flags,
                activity.yesNo(task.require_screenshot),
                activity.yesNo(task.require_screen_recording),
                task.risk_score,
            ),
        )
        Button(
            onClick = {
                scope.launch {
                    loading.value = true
                    runCatching {
                        // If the session check throws, the request is skipped and the earlier
                        // payload stays in place.
                        activity.ensureSession(activity)
                        payload.value = ApiClient.service.humanReviewAccept(mapOf("task_id" to task.id)).data
                        message.value = null
                    }.onFailure {
                        // Uses the hr_accept_failed string when the exception carries no message.
                        message.value = it.message ?: activity.getString(R.string.hr_accept_failed)
                    }
                    // Runs after success and failure alike, so the button becomes enabled again.
                    loading.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
        ) { Text(stringResource(R.string.hr_accept_task)) }
    }
}
