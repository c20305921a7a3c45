/*
 * Renders the working screen for one human-review assignment and sends its buttons to suspend
 * helpers that call the server. The class keeps no state of its own. Every screen value is a
 * MutableState or SnapshotStateMap passed in, so the composable reads the same objects that the
 * launched helpers write. The intended sequence is start, then answer and attach proof, then
 * submit. Cancel stays available whenever no call is running, and busy disables the buttons while
 * one runs. Small label composables at the end turn that state into button text.
 */
package com.evnezo.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps the assignment, the coroutine scope, the callbacks and the caller-owned state objects so
 * the screen body can read them all without passing them again.
 */
internal class HumanReviewExecutionContent(
    private val payload: HumanReviewPayload,
    private val scope: CoroutineScope,
    private val onMessage: (String) -> Unit,
    private val activity: HumanReviewTaskActivity,
    private val onBack: () -> Unit,
    private val started: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val startMs: MutableState<Long>,
    private val showWeb: MutableState<Boolean>,
    private val localMessage: MutableState<String?>,
    private val elapsed: MutableState<Int>,
    private val answers: SnapshotStateMap<Long, String>,
    private val proofAsset: MutableState<String?>,
) {
    /**
     * Because invoke is an operator, an instance can be called like a composable function, as
     * content().
     */
    @Composable
    operator fun invoke() {
        // The column scrolls because the question fields can make the content taller than the
        // screen.
        Column(
            modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = payload.assignment.title, style = MaterialTheme.typography.headlineSmall)
            Text(
                text = stringResource(
                    R.string.hr_reward_expected,
                    payload.assignment.reward_amount,
                    payload.assignment.estimated_time_seconds,
                ),
            )
            Text(text = payload.assignment.target_url)
            Card(
                colors = mobileNodeCardColors(),
                border = mobileNodeCardBorder(),
            ) {
                AssignmentCardContent(payload, activity)
            }

            // Before the server accepts the start, only the start button appears. Afterwards it is
            // replaced by a button that reopens the web view and shows the elapsed counter.
            if (!started.value) {
                // The click handler is remembered against its keys, so it is rebuilt only when one
                // of them changes. It is disabled while busy so a second start cannot be sent
                // while the first is in flight.
                Button(
                    onClick = remember(scope, payload, onMessage, activity) {
                        {
                            scope.launch {
                                startReview(payload, activity, busy, started, startMs, showWeb, onMessage, localMessage)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) {
                    StartWebViewLabel()
                }
            } else {
                // Reopening only sets showWeb again; no server call is made.
                Button(
                    onClick = remember { { showWeb.value = true } },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    ElapsedLabel(elapsed)
                }
            }

            // The value is copied into a local first because a MutableState property cannot be
            // smart-cast to non-null.
            val messageText = localMessage.value
            if (messageText != null) {
                // The colour is chosen by exact text match: only the screenshot-attached string,
                // which the upload success path writes, gets the success colour. Any other message
                // uses the error colour.
                Text(
                    text = messageText,
                    color =
                        if (messageText == activity.getString(R.string.hr_screenshot_attached_message)) {
                            mnSuccess
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                )
            }

            // There is one field per question, keyed by question id in answers. A question with no
            // entry yet shows an empty field.
            for (question in payload.questions) {
                val id = question.id
                // A "long_text" question gets a field at least three lines high; every other type
                // starts at one line.
                OutlinedTextField(
                    value = answers.get(id) ?: "",
                    onValueChange =
                        remember(question) {
                            { value -> answers.set(question.id, value) }
                        },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(activity.questionLabel(question))
                    },
                    placeholder = {
                        Text(activity.answerHint(question.question_type))
                    },
                    minLines = if (question.question_type == "long_text") 3 else 1,
                )
            }

            // Proof can only be attached after start and while no call is running; the upload
            // itself does not set busy.
            OutlinedButton(
                onClick =
                    remember(activity, scope, payload, onMessage) {
                        {
                            // The upload handler is stored on the activity before the picker
                            // opens, so it is in place when a picked uri is handed to
                            // screenshotCallback.
                            activity.screenshotCallback = { uri ->
                                scope.launch {
                                    // On success, the returned value becomes proofAsset, which
                                    // flips ProofLabel, and the success message is shown. On
                                    // failure, the exception text is shown, or the upload-failed
                                    // string if there is none.
                                    runCatching { activity.uploadArtifact(payload.assignment.id, uri) }
                                        .onSuccess { proofAsset.value = it; localMessage.value = activity.getString(R.string.hr_screenshot_attached_message) }
                                        .onFailure { showMessage(onMessage, localMessage, it.localizedMessage ?: activity.getString(R.string.hr_upload_failed)) }
                                }
                            }
                            activity.picker.launch("image/*")
                        }
                    },
                modifier = Modifier.fillMaxWidth(),
                enabled = started.value && !busy.value,
            ) {
                ProofLabel(proofAsset)
            }

            Button(
                onClick =
                    remember(scope, payload, activity, onMessage, onBack) {
                        {
                            scope.launch {
                                // Submission receives the answers, the proof reference and the
                                // elapsed value alongside the state it may update.
                                submitHumanReview(payload, activity, onBack, busy, proofAsset, answers, elapsed, onMessage, localMessage)
                            }
                        }
                    },
                modifier = Modifier.fillMaxWidth(),
                enabled = started.value && !busy.value,
            ) {
                PrimaryLabel(busy)
            }

            // Unlike submit, cancel is enabled before the assignment is started.
            OutlinedButton(
                onClick =
                    remember(scope, payload, activity, onMessage, onBack) {
                        {
                            scope.launch {
                                cancelAssignment(payload, activity, onBack, busy, onMessage, localMessage)
                            }
                        }
                    },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                CancelTaskLabel()
            }
        }
    }
}

/**
 * Starts the assignment on the server, then starts the timer and opens the target page. A refusal
 * shows its text and leaves the assignment unstarted.
 */
private suspend fun startReview(
    payload: HumanReviewPayload,
    activity: HumanReviewTaskActivity,
    busy: MutableState<Boolean>,
    started: MutableState<Boolean>,
    startMs: MutableState<Long>,
    showWeb: MutableState<Boolean>,
    onMessage: (String) -> Unit,
    localMessage: MutableState<String?>,
) {
    // Setting busy before any call disables every button that checks it until this call finishes.
    busy.value = true
    runCatching {
        // The session is ensured inside runCatching, so a failure there also ends in the refusal
        // message.
        activity.ensureSession(activity)
        // A non-null error field is turned into an exception. A server refusal therefore takes the
        // same path as a network failure and shows the server's text.
        ApiClient.service.humanReviewStart(mapOf("assignment_id" to payload.assignment.id)).error?.let { throw IllegalStateException(it) }
        // The start time, started flag and web view change only after the server has accepted the
        // start.
        startMs.value = System.currentTimeMillis()
        started.value = true
        showWeb.value = true
    }.onFailure { showMessage(onMessage, localMessage, it.message ?: activity.getString(R.string.hr_start_failed)) }
    // runCatching does not rethrow, so busy is cleared after both success and failure.
    busy.value = false
}

/**
 * The secondary button: gives the assignment back (cancel) and returns to the list.
 */
private suspend fun cancelAssignment(
    payload: HumanReviewPayload,
    activity: HumanReviewTaskActivity,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    onMessage: (String) -> Unit,
    localMessage: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        // A refusal is thrown here, so the cancelled message and onBack run only when the server
        // accepts the cancel.
        ApiClient.service.humanReviewCancel(mapOf("assignment_id" to payload.assignment.id)).error?.let { throw IllegalStateException(it) }
        showMessage(onMessage, localMessage, activity.getString(R.string.hr_cancelled))
        onBack()
    }.onFailure { showMessage(onMessage, localMessage, it.message ?: activity.getString(R.string.hr_cancel_failed)) }
    // busy is reset on both paths; after success this runs once onBack has already been called.
    busy.value = false
}

/**
 * Fills the card with the instructions, the screenshot and recording flags formatted by yesNo, and
 * the risk score.
 */
@Composable
private fun AssignmentCardContent(payload: HumanReviewPayload, activity: HumanReviewTaskActivity) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(stringResource(R.string.hr_instructions), style = MaterialTheme.typography.titleMedium)
        Text(payload.assignment.instructions)
        Text(stringResource(R.string.hr_requirements), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(
                R.string.hr_task_flags,
                activity.yesNo(payload.assignment.require_screenshot),
                activity.yesNo(payload.assignment.require_screen_recording),
                payload.assignment.risk_score,
            ),
        )
    }
}

@Composable
private fun StartWebViewLabel() = Text(stringResource(R.string.hr_start_webview))

/**
 * The label reads elapsed.value, so it recomposes whenever the counter changes. The two strings
 * are joined with " · ".
 */
@Composable
private fun ElapsedLabel(elapsed: MutableState<Int>) =
    Text(stringResource(R.string.hr_open_webview_again) + " · " + stringResource(R.string.hr_timer, elapsed.value))

/**
 * A null or blank proofAsset counts as no proof attached.
 */
@Composable
private fun ProofLabel(proofAsset: MutableState<String?>) =
    Text(stringResource(if (proofAsset.value.isNullOrBlank()) R.string.hr_attach_proof else R.string.hr_screenshot_attached))

/**
 * While a call is running, the submit button shows the please-wait text instead of the submit
 * text.
 */
@Composable
private fun PrimaryLabel(busy: MutableState<Boolean>) = Text(stringResource(if (busy.value) R.string.hr_please_wait else R.string.hr_submit))

@Composable
private fun CancelTaskLabel() = Text(stringResource(R.string.hr_cancel_task))
