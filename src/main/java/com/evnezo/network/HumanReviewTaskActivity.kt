/*
 * Drives the human review flow: a filtered task list, an execution screen for one assignment,
 * cards for rejected submissions and the screenshot upload for proof. HumanReviewScreen holds
 * every piece of screen state in Compose MutableStates and passes them to helper composables and
 * refresh functions, which read and write the same objects. Setting payload to a non-null value
 * swaps the list for the execution screen, and exiting clears it and reloads the data. Screenshot
 * selection goes through picker, which forwards the chosen Uri to whatever screenshotCallback
 * holds when the result arrives, so the callback must be set before the picker is launched.
 * uploadArtifact copies that Uri to the cache and posts it as multipart form data, returning the
 * asset id found in the reply.
 */
package com.evnezo.network

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import java.io.File
import java.util.Locale

class HumanReviewTaskActivity : ComponentActivity() {
    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED. A cancelled pick gives a null uri, which is ignored,
     * and a result that arrives while screenshotCallback is null is dropped.
     */
    internal val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { screenshotCallback?.invoke(it) }
    }
    /**
     * A plain field, not saved state, so it is lost if the activity is recreated between launching
     * the picker and getting the result.
     */
    internal var screenshotCallback: ((Uri) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The context holder and the stored locale are both set before setContent, so every
        // stringResource lookup in the first composition already uses the chosen language.
        AppContextHolder.setContext(applicationContext)
        applyStoredLanguage()
        setContent {
            MobileNodeTheme {
                HumanReviewScreen()
            }
        }
    }

    @Composable
    private fun HumanReviewScreen() {
        val scope = rememberCoroutineScope()
        // All of this state uses remember rather than rememberSaveable, so a configuration change
        // rebuilds it empty and the launch effect below loads it again.
        val tasks = remember { mutableStateOf(listOf<HumanReviewTask>()) }
        val submissions = remember { mutableStateOf(listOf<HumanReviewSubmission>()) }
        val payload = remember { mutableStateOf<HumanReviewPayload?>(null) }
        val message = remember { mutableStateOf<String?>(null) }
        val loading = remember { mutableStateOf(false) }
        val excludeLong = remember { mutableStateOf(false) }
        val lowReward = remember { mutableStateOf(false) }
        // Screen-recording tasks start hidden, while the other two filters start off.
        val excludeRecording = remember { mutableStateOf(true) }

        // Keyed on Unit, so it runs once per entry into composition; HumanReviewScreenLaunch
        // returns a function, which the trailing call invokes.
        LaunchedEffect(Unit) {
            HumanReviewScreenLaunch(scope, this@HumanReviewTaskActivity, loading, tasks, submissions, message)()
        }

        // Each switched-on flag adds one condition. For a task of 90 s, 0.40 reward and
        // require_screen_recording 0: excludeLong hides it (90 > 60), lowReward hides it (0.40 <
        // 0.50), and excludeRecording alone keeps it.
        val list = tasks.value.filter {
            (!excludeLong.value || it.estimated_time_seconds <= 60) &&
                (!lowReward.value || it.reward_per_worker >= 0.50) &&
                (!excludeRecording.value || it.require_screen_recording == 0)
        }
        val current = payload.value
        // While a payload exists, the execution screen replaces the list and the early return
        // skips the list UI entirely.
        if (current != null) {
            HumanReviewExecution(
                payload = current,
                onExit = { payload.value = null; refresh(scope, loading, tasks, submissions, message) },
                onError = { message.value = it },
            )
            return
        }
        Surface(modifier = Modifier.fillMaxSize(), color = mnBg) {
            // Accepting a task in a card sets payload, which opens the execution screen above.
            HumanReviewScreenContent(
                scope = scope,
                activity = this,
                visible = list,
                quickOnly = excludeLong,
                highReward = lowReward,
                hideRecording = excludeRecording,
                loading = loading,
                tasks = tasks,
                submissions = submissions,
                message = message,
                payload = payload,
            )()
        }
    }

    /**
     * Returns the launched Job; it runs in the given composition scope, so it is cancelled if that
     * scope leaves composition.
     */
    internal fun refresh(scope: CoroutineScope, loading: MutableState<Boolean>, tasks: MutableState<List<HumanReviewTask>>, submissions: MutableState<List<HumanReviewSubmission>>, message: MutableState<String?>) = scope.launch {
        refreshHumanReview(this@HumanReviewTaskActivity, loading, tasks, submissions, message)
    }

    internal suspend fun ensureSession(context: Context) {
        // Only fills the token when it is null or blank; an existing token is never replaced with
        // the stored session.
        if (TokenHolder.token.isNullOrBlank()) TokenHolder.token = SettingsStore(context).getSession().token
    }

    @Composable
    internal fun ProblemHumanSubmission(
        item: HumanReviewSubmission,
        isBusy: Boolean,
        onBusyChange: (Boolean) -> Unit,
        onResubmit: (HumanReviewPayload) -> Unit,
        onError: (String) -> Unit,
        onRefresh: () -> Unit,
    ) {
        val scope = rememberCoroutineScope()
        // Rework runs in this card's own scope. A null payload from the request skips onResubmit,
        // and a null error message skips onError.
        val resubmit: () -> Unit = { scope.launch {
            requestHumanReviewRework(onBusyChange, { it?.let(onResubmit) }, item, { it?.let(onError) }, this@HumanReviewTaskActivity)
        } }
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = mobileNodeCardColors(),
            border = BorderStroke(2.dp, MaterialTheme.colorScheme.error),
        ) {
            HumanReviewProblemSubmissionBody(
                item = item,
                isBusy = isBusy,
                onBusyChange = onBusyChange,
                onResubmit = resubmit,
                onRefresh = onRefresh,
            )
        }
    }

    /**
     * What was rejected and why, and the three answers to it: dispute, accept the rejection, or
     * rework. isBusy is the shared busy flag (onBusyChange sets it); the buttons are off
     * while it is set. Results of dispute and accept are shown inside this card.
     */
    @Composable
    private fun HumanReviewProblemSubmissionBody(
        item: HumanReviewSubmission,
        isBusy: Boolean,
        onBusyChange: (Boolean) -> Unit,
        onResubmit: () -> Unit,
        onRefresh: () -> Unit,
    ) {
        val scope = rememberCoroutineScope()
        // Holds the text returned by dispute or accept; because it is remembered per card, it
        // disappears when the card leaves composition, for example after onRefresh rebuilds the
        // list.
        val note = remember { mutableStateOf<String?>(null) }
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleMedium)
            Text(mnSubmissionStatusLabel(item.status))
            item.review_note?.let { Text(stringResource(R.string.hr_review_note) + ": " + it) }
            note.value?.let { Text(it) }
            Button(
                onClick = { scope.launch { disputeHumanReviewSubmission(onBusyChange, item, this@HumanReviewTaskActivity, { note.value = it }, onRefresh) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy,
            ) { Text(stringResource(R.string.hr_dispute_rejection)) }
            OutlinedButton(
                onClick = { scope.launch { acceptHumanReviewRejection(onBusyChange, item, { note.value = it }, this@HumanReviewTaskActivity, onRefresh) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy,
            ) { Text(stringResource(R.string.hr_accept_rejection)) }
            OutlinedButton(onClick = onResubmit, modifier = Modifier.fillMaxWidth(), enabled = !isBusy) {
                Text(stringResource(R.string.hr_rework_submission))
            }
        }
    }

    @Composable
    private fun HumanReviewExecution(payload: HumanReviewPayload, onExit: () -> Unit, onError: (String) -> Unit) {
        val scope = rememberCoroutineScope()
        // A resumed assignment whose status is "started" times from the moment this screen opens,
        // not from its original start.
        val started = remember { mutableStateOf(payload.assignment.status == "started") }
        val web = remember { mutableStateOf(false) }
        val startedAt = remember { mutableStateOf(if (started.value) System.currentTimeMillis() else 0L) }
        val elapsed = remember { mutableStateOf(0) }
        val busy = remember { mutableStateOf(false) }
        val screenshotAssetId = remember { mutableStateOf<String?>(null) }
        val webView = remember { mutableStateOf<WebView?>(null) }
        val showExitDialog = remember { mutableStateOf(false) }
        val statusText = remember { mutableStateOf<String?>(null) }
        // Answers are keyed by question id, so each question holds at most one answer.
        val answers = remember { mutableStateMapOf<Long, String>() }

        // Keyed on the assignment id, so answers from an earlier submission (a rework) are loaded
        // once per assignment. Stored answers without text are skipped.
        LaunchedEffect(payload.assignment.id) {
            // Writes over any entry with the same question id, so if the effect reruns for a new
            // assignment, stored answers replace typed ones for those questions.
            payload.answers.forEach { stored -> stored.answer_text?.let { answers[stored.question_id] = it } }
        }

        // Back navigates inside the web view first, otherwise asks before leaving the task
        BackHandler {
            // With the web view shown, Back walks the page history first and only then closes the
            // web view; on the form it opens the exit dialog instead of leaving.
            if (web.value) {
                val view = webView.value
                if (view != null && view.canGoBack()) view.goBack() else web.value = false
            } else {
                showExitDialog.value = true
            }
        }
        if (showExitDialog.value) {
            AlertDialog(
                onDismissRequest = { showExitDialog.value = false },
                confirmButton = {
                    TextButton(onClick = { showExitDialog.value = false; onExit() }) { Text(stringResource(R.string.hr_exit_confirm)) }
                },
                dismissButton = {
                    TextButton(onClick = { showExitDialog.value = false }) { Text(stringResource(R.string.hr_exit_cancel)) }
                },
                title = { Text(stringResource(R.string.hr_exit_title)) },
                text = { Text(stringResource(R.string.hr_exit_text)) },
            )
        }

        // Restarts whenever started changes. While it is true, elapsed is recomputed once per
        // second from startedAt, for example startedAt 10_000 and now 73_500 give 63; when started
        // turns false the effect is cancelled and the loop stops.
        LaunchedEffect(started.value) {
            if (started.value) {
                // startedAt is set only when it is still 0, so stopping and restarting continues
                // counting from the first start.
                if (startedAt.value == 0L) startedAt.value = System.currentTimeMillis()
                while (started.value) { elapsed.value = ((System.currentTimeMillis() - startedAt.value) / 1000).toInt(); delay(1000) }
            }
        }
        if (web.value) {
            Column(Modifier.fillMaxSize()) {
                // The factory runs each time the web view enters composition, so closing it with
                // Done and reopening loads target_url again from the start.
                AndroidView(
                    factory = {
                        WebView(it).apply {
                            // A plain WebViewClient keeps link navigation inside this view instead
                            // of handing it to an external browser.
                            webViewClient = WebViewClient()
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                            loadUrl(payload.assignment.target_url)
                            // The reference is stored so the back handler can query and drive the
                            // page history.
                            webView.value = this
                        }
                    },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    update = { webView.value = it },
                )
                Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The timer keeps updating here because the effect above is independent of
                    // which view is shown.
                    Text(stringResource(R.string.hr_timer, elapsed.value), modifier = Modifier.weight(1f))
                    Button(onClick = { web.value = false }) { Text(stringResource(R.string.hr_done)) }
                }
            }
            return
        }
        Surface(modifier = Modifier.fillMaxSize(), color = mnBg) {
            // HumanReviewExecutionContent receives the same state objects, so starting, answering
            // and proof upload there change what this function shows.
            HumanReviewExecutionContent(
                payload = payload,
                scope = scope,
                onMessage = onError,
                activity = this,
                onBack = onExit,
                started = started,
                busy = busy,
                startMs = startedAt,
                showWeb = web,
                localMessage = statusText,
                elapsed = elapsed,
                answers = answers,
                proofAsset = screenshotAssetId,
            )()
        }
    }

    @Composable
    internal fun yesNo(value: Int): String = stringResource(if (value == 1) R.string.hr_yes else R.string.hr_no)

    @Composable
    internal fun questionLabel(question: HumanReviewQuestion): String =
        localizedQuestion(question.question_text) + if (question.required == 1) " *" else ""

    @Composable
    internal fun answerHint(type: String): String = when (type) {
        "task_success_yes_no", "yes_no" -> stringResource(R.string.hr_hint_yes_no)
        "timer" -> stringResource(R.string.hr_hint_timer)
        "screenshot_required" -> stringResource(R.string.hr_hint_screenshot)
        "rating_1_5" -> stringResource(R.string.hr_hint_rating)
        else -> stringResource(R.string.hr_hint_answer)
    }

    @Composable
    private fun localizedQuestion(value: String): String = when (value) {
        "Would you click the main CTA? Why?" -> stringResource(R.string.hr_q_click_cta)
        "What made the action easy or hard?" -> stringResource(R.string.hr_q_easy_hard)
        "Is the offer understandable in the first screen?" -> stringResource(R.string.hr_q_first_screen_offer)
        "Did you see visual bugs, broken blocks, or overlapping text?" -> stringResource(R.string.hr_q_visual_bugs)
        "Did you find text in the wrong language?" -> stringResource(R.string.hr_q_wrong_language)
        "Could you add an item to cart without logging in?" -> stringResource(R.string.hr_q_add_to_cart)
        "What blocked the checkout flow?" -> stringResource(R.string.hr_q_checkout_blocked)
        "At which step did you stop? Do not enter real payment data." -> stringResource(R.string.hr_q_checkout_step)
        "Were you able to follow all steps?" -> stringResource(R.string.hr_q_follow_steps)
        "Which step failed or looked wrong?" -> stringResource(R.string.hr_q_failed_step)
        "Are there overlapping elements or horizontal scroll?" -> stringResource(R.string.hr_q_overlap_scroll)
        "How clear is the main offer?" -> stringResource(R.string.hr_q_main_offer)
        "What was confusing or difficult?" -> stringResource(R.string.hr_q_confusing)
        "Describe every visible UI issue you noticed." -> stringResource(R.string.hr_q_visible_issues)
        "Are any words cut off or overlapping?" -> stringResource(R.string.hr_q_cut_off)
        "Was the checkout understandable?" -> stringResource(R.string.hr_q_checkout_clear)
        "Did all images load?" -> stringResource(R.string.hr_q_images_loaded)
        "Did you complete the requested action?" -> stringResource(R.string.hr_q_action_completed)
        "Rate the tested flow from 1 to 5." -> stringResource(R.string.hr_q_rate_flow)
        "Attach a screenshot showing the tested screen." -> stringResource(R.string.hr_q_attach_tested_screen)
        "Does everything fit on the screen?" -> stringResource(R.string.hr_q_fit_screen)
        "Attach a screenshot from the final step." -> stringResource(R.string.hr_q_attach_final_step)
        "How many seconds did it take?" -> stringResource(R.string.hr_q_seconds_taken)
        "Rate the page from 1 to 5." -> stringResource(R.string.hr_q_rate_page)
        "What creates distrust or hesitation?" -> stringResource(R.string.hr_q_distrust)
        "Did the page load fast enough on your phone?" -> stringResource(R.string.hr_q_load_fast)
        "Is it clear what this website offers?" -> stringResource(R.string.hr_q_offer_clear)
        "List strange translations or unclear phrases." -> stringResource(R.string.hr_q_translations)
        else -> value
    }

    private fun applyStoredLanguage() {
        // Settings are read synchronously with runBlocking so the language is known before
        // setContent; any failure falls back to AUTO.
        val language = runCatching { runBlocking { SettingsStore(this@HumanReviewTaskActivity).get().language } }.getOrDefault(AppLanguage.AUTO)
        val locale = when (language) {
            AppLanguage.RUSSIAN -> Locale("ru")
            AppLanguage.ENGLISH -> Locale.ENGLISH
            AppLanguage.AUTO -> Locale.getDefault()
        }
        // The current configuration is copied, given the new locale, and written back to this
        // activity's resources.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Runs on the IO dispatcher because it does file copying and a blocking network call.
     */
    internal suspend fun uploadArtifact(assignmentId: Long, uri: Uri): String = withContext(Dispatchers.IO) {
        if (TokenHolder.token.isNullOrBlank()) TokenHolder.token = SettingsStore(this@HumanReviewTaskActivity).getSession().token
        // The file name depends only on the assignment id, so a second upload for the same
        // assignment overwrites the earlier copy.
        val file = File(cacheDir, "human-review-proof-$assignmentId.jpg")
        // A null stream from the resolver ends in error(), whose IllegalStateException propagates
        // to the caller, as do the HTTP and parse failures below.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { output -> input.copyTo(output) } }
            ?: error("Cannot read screenshot")
        // The form carries the assignment id, the fixed type "screenshot" and the file, sent as
        // image/jpeg whatever the picked content actually is.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("assignment_id", assignmentId.toString())
            .addFormDataPart("type", "screenshot")
            .addFormDataPart("file", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
            .build()
        // removeSuffix drops a trailing "api/" only when it is present, and then api.php with the
        // action is appended to what remains.
        val base = BuildConfig.API_BASE_URL.removeSuffix("api/")
        // A missing token becomes an empty string, and the same value goes in both auth headers.
        val token = TokenHolder.token.orEmpty()
        val request = Request.Builder().url("${base}api.php?action=app-human-review-artifact-upload")
            .header("Authorization", "Bearer $token").header("X-Session-Token", token).header("X-Device-UUID", DeviceIdentity.uuid(this@HumanReviewTaskActivity)).post(body).build()
        // execute() blocks until the response arrives, and use closes the response even when
        // error() throws.
        OkHttpClient().newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("Upload failed: HTTP ${response.code} $text")
            // The asset id is found by string search rather than JSON parsing: the key must be
            // followed directly by a colon and a quoted string. For a reply of
            // {"ok":true,"asset_id":"a1b2"} the result is a1b2, and a number value or added
            // spacing is reported as invalid.
            val start = text.indexOf("\"asset_id\":\"")
            if (start < 0) error("Upload response is invalid")
            text.substring(start + "\"asset_id\":\"".length).substringBefore('"')
        }
    }
}
