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
 * Composes the review execution screen from state that the caller owns and keeps across
 * recompositions.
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
    @Composable
    operator fun invoke() {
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

            // Before starting, the button starts the review. Afterwards it reopens the web view
            // and shows the elapsed time instead.
            if (!started.value) {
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
                    ButtonLabel12()
                }
            } else {
                Button(
                    onClick = remember { { showWeb.value = true } },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    ElapsedLabel(elapsed)
                }
            }

            // Read once into a local so the null check and the comparison see the same value. A
            // MutableState's value cannot be smart-cast.
            val messageText0 = localMessage.value
            if (messageText0 != null) {
                Text(
                    text = messageText0,
                    color =
                        if (messageText0 == activity.getString(R.string.hr_screenshot_attached_message)) {
                            mnSuccess
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                )
            }

            for (question in payload.questions) {
                val id = question.id
                OutlinedTextField(
                    value = answers.get(id) ?: "",
                    onValueChange =
                        remember(question) {
                            { value -> answers.set(question.id, value) }
                        },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        QuestionLabel(activity, question)
                    },
                    placeholder = {
                        QuestionHint(activity, question)
                    },
                    minLines = if (question.question_type == "long_text") 3 else 1,
                )
            }

            OutlinedButton(
                onClick =
                    remember(activity, scope, payload, onMessage) {
                        {
                            // The callback is set before the picker opens, so the chosen image
                            // goes to this payload's upload. Each press replaces any earlier
                            // callback.
                            activity.screenshotCallback = { uri ->
                                scope.launch {
                                    uploadProofScreenshot(activity, payload, uri, busy, proofAsset, onMessage, localMessage)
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
                                submitAnswers(payload, activity, onBack, busy, proofAsset, answers, elapsed, onMessage, localMessage)
                            }
                        }
                    },
                modifier = Modifier.fillMaxWidth(),
                enabled = started.value && !busy.value,
            ) {
                PrimaryLabel(busy)
            }

            OutlinedButton(
                onClick =
                    remember(scope, payload, activity, onMessage, onBack) {
                        {
                            scope.launch {
                                confirmSubmission(payload, activity, onBack, busy, onMessage, localMessage)
                            }
                        }
                    },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                ButtonLabel13()
            }
        }
    }
}
