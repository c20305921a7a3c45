/*
 * Renders the human-review screen as one scrolling column: three filter switches, a refresh
 * button, an error line, the visible task cards, a card for rejected or disputed submissions and
 * then the remaining submissions. All state lives in MutableState holders owned by the caller, so
 * a write from any card or switch recomposes every reader of that holder. The switches only write
 * their flags, and `visible` is a list fixed when the class is built, so nothing here filters
 * tasks by those flags. The submissions list is split twice by status, and the two filters are
 * exact complements, so each submission appears in exactly one section.
 */
package com.evnezo.network

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; every field is either a plain value fixed at construction or a holder
 * shared with the caller and the cards.
 */
internal class HumanReviewScreenContent(
    private val scope: CoroutineScope,
    private val activity: HumanReviewTaskActivity,
    private val visible: List<HumanReviewTask>,
    private val quickOnly: MutableState<Boolean>,
    private val highReward: MutableState<Boolean>,
    private val hideRecording: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val tasks: MutableState<List<HumanReviewTask>>,
    private val submissions: MutableState<List<HumanReviewSubmission>>,
    private val message: MutableState<String?>,
    private val payload: MutableState<HumanReviewPayload?>,
) {
    /**
     * As an operator, the instance is drawn by calling it like a function, e.g. `content()`.
     */
    @Composable
    operator fun invoke() {
        // All lists render eagerly inside a scrolling Column rather than a lazy list, so every
        // task and submission is composed at once.
        Column(
            modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.hr_available_tasks), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.hr_intro))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.hr_quick_only))
                // Each switch writes its flag directly; these three rows differ only in label and
                // holder.
                Switch(
                    checked = quickOnly.value,
                    onCheckedChange = { quickOnly.value = it },
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.hr_high_reward_only))
                Switch(
                    checked = highReward.value,
                    onCheckedChange = { highReward.value = it },
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(stringResource(R.string.hr_hide_recording))
                Switch(
                    checked = hideRecording.value,
                    onCheckedChange = { hideRecording.value = it },
                )
            }
            // A new refresh action is built on each recomposition and handed over as the click
            // handler. The button stays disabled while `loading` is true, and the
            // problem-submission cards also set that flag, so a busy card blocks refresh too.
            Button(
                onClick = HumanReviewRefreshAction(scope, activity, loading, tasks, submissions, message),
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
            ) { HumanReviewButtonLabel(loading) }
            // A null message shows nothing; any non-null text appears in the error colour until
            // something clears it.
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // The empty-state text sits above the loop, which then draws nothing for an empty
            // list.
            if (visible.isEmpty()) Text(stringResource(R.string.hr_no_tasks))
            visible.forEach { task ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = mobileNodeCardColors(),
                    border = mobileNodeCardBorder(),
                ) {
                    // Task cards share `loading`, `payload` and `message` with the rest of the
                    // screen, so their writes reach the refresh button and the error line.
                    HumanReviewTaskCard(
                        task = task,
                        activity = activity,
                        scope = scope,
                        loading = loading,
                        payload = payload,
                        message = message,
                    )
                }
            }

            // Rejected or disputed submissions get their own card, outlined in the error colour when any exist
            val pendingSubmissions = submissions.value.filter { it.status == "client_rejected" || it.status == "disputed" }
            Spacer(Modifier.height(10.dp))
            // This card is drawn even when no submissions qualify; only its border changes. For
            // example, one disputed submission gives a 2.dp error-coloured border, while none
            // gives the usual card border.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = mobileNodeCardColors(),
                border = if (pendingSubmissions.isNotEmpty()) BorderStroke(2.dp, MaterialTheme.colorScheme.error) else mobileNodeCardBorder(),
            ) {
                // Both the filtered list and the full submissions holder are passed in, so a
                // refresh started from this card replaces the whole list, not just this section.
                SubmissionsCardContent(
                    submissions = pendingSubmissions,
                    activity = activity,
                    scope = scope,
                    loading = loading,
                    payload = payload,
                    message = message,
                    tasks = tasks,
                    submissionsState = submissions,
                )
            }

            Text(stringResource(R.string.hr_my_submissions), style = MaterialTheme.typography.titleLarge)
            // The status strings are compared exactly, so any other value, including an unknown
            // one, lands here. For example, "approved" is listed below, while "disputed" goes to
            // the card above.
            val normalSubmissions = submissions.value.filter { it.status != "client_rejected" && it.status != "disputed" }
            if (normalSubmissions.isEmpty()) Text(stringResource(R.string.hr_no_submissions))
            normalSubmissions.forEach { submission ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = mobileNodeCardColors(),
                    border = mobileNodeCardBorder(),
                ) { SubmissionCardContent(submission, activity) }
            }
        }
    }}

/**
 * Inside the rejections card: a heading with the open count, then each rejected or disputed
 * submission with its answers. A rework's payload opens the execution screen; dispute and accept
 * refresh the full task and submission states.
 */
@Composable
private fun SubmissionsCardContent(
    submissions: List<HumanReviewSubmission>,
    activity: HumanReviewTaskActivity,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    payload: MutableState<HumanReviewPayload?>,
    message: MutableState<String?>,
    tasks: MutableState<List<HumanReviewTask>>,
    submissionsState: MutableState<List<HumanReviewSubmission>>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.hr_rejected_disputes), style = MaterialTheme.typography.titleMedium)
        // The count is the size of the already-filtered list, so it matches the number of cards
        // drawn beneath it.
        Text(stringResource(R.string.hr_rejected_count, submissions.size))
        submissions.forEach { item ->
            // Keyed by assignment so a card's remembered note stays with its submission.
            key(item.assignment_id) {
                // The busy callback writes the shared `loading` flag, which disables the refresh
                // button and is passed back to every card as `isBusy`.
                activity.ProblemHumanSubmission(
                    item = item,
                    isBusy = loading.value,
                    onBusyChange = { loading.value = it },
                    onResubmit = { payload.value = it },
                    onError = { message.value = it },
                    onRefresh = HumanReviewRefreshAction(scope, activity, loading, tasks, submissionsState, message),
                )
            }
        }
    }
}

/**
 * A read-only card showing a submission's title, its status label and, if present, the review
 * note.
 */
@Composable
private fun SubmissionCardContent(submission: HumanReviewSubmission, activity: HumanReviewTaskActivity) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(submission.title, style = MaterialTheme.typography.titleMedium)
        Text(mnSubmissionStatusLabel(submission.status))
        // A null note adds no line; otherwise the localized label and the note are joined as
        // "label: note".
        submission.review_note?.let { Text(activity.getString(R.string.hr_review_note) + ": " + it) }
    }
}
