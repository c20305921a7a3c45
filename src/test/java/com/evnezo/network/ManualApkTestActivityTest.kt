/*
 * Exercises ManualApkTestActivity on a manual APK test task. open builds an unsigned APK with aapt
 * and serves it from TestBackend as asset apk-1 of task 77. It then registers a new worker, claims
 * the task and saves it as pending with ManualApkTaskStore before launching the activity. Tests
 * analyze the download, open the installer, attach proof, submit, reject or block, and read what
 * the app sent from TestBackend.requests. submit asserts the pending task is cleared and parses
 * chunk 77's logged result_data as JSON, so install_result and the verdict can be checked.
 */
package com.evnezo.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The manual APK test screen run against the backend stand-in, with a claimed task stored as pending. */
@RunWith(RobolectricTestRunner::class)
class ManualApkTestActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<ManualApkTestActivity>

    /** A new user claims the seeded task (an unsigned APK built by aapt); it is stored and the screen opened. */
    private fun open(expectedSha: String? = null) {
        // Creating a temp file and then deleting it leaves a unique path that mkdirs turns into a
        // directory.
        val dir = File.createTempFile("apk", "").apply { delete(); mkdirs() }
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.demo"><application/></manifest>""")
        // Packages the manifest against the framework resources; waitFor blocks until aapt exits,
        // before demo.apk is read below.
        ProcessBuilder("aapt", "package", "-M", "$dir/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/demo.apk").start().waitFor()
        val apk = File(dir, "demo.apk")
        val input = JSONObject().put("app_name", "Demo App").put("customer_name", "Acme").put("asset_id", "apk-1")
            .put("apk_sha256", expectedSha ?: ReportMetadata.sha256(apk.readBytes())).put("test_instructions", "Install and open it")
        TestBackend.start(JSONObject().put("assets", JSONObject().put("apk-1", apk.path)).put("tasks", JSONArray().put(
            JSONObject().put("id", 77).put("type", "MANUAL_APK_TEST_TASK").put("reward", 2.5).put("client_id", 9).put("input", input))).toString())
        AppContextHolder.setContext(ctx)
        runBlocking {
            val token = ApiClient.service.register(mapOf("email" to "new@worker.io", "password" to "password123")).data!!.token
            TokenHolder.setToken(token); SettingsStore(ctx).setSession(UserSession(true, false, token))
            // The claimed chunk is stored as pending; submitting, rejecting or blocking must clear
            // it.
            ManualApkTaskStore.save(ctx, ApiClient.service.claim().data!!)
        }
        scenario = ActivityScenario.launch(ManualApkTestActivity::class.java)
    }

    /**
     * Scrolls before clicking, because the target may sit below the visible part of the scrolling
     * screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun check(nodes: SemanticsMatcher, index: Int) = compose.onAllNodes(nodes)[index].performScrollTo().performClick()
    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun sent(action: String): String { // the stand-in logs a request after answering it
        compose.waitUntil(5_000) { TestBackend.requests.any { "action=$action " in it } }
        // single fails unless exactly one logged request carries this action.
        return TestBackend.requests.single { "action=$action " in it }
    }
    /**
     * The default status is what analysis shows here, since no package can be read from the APK
     * under Robolectric.
     */
    private fun analyze(status: String = "APK analyzed. Package not detected") { tap("Download and analyze"); await(status) }
    private fun submit(): JSONObject {
        tap("Submit report"); await("Report sent.")
        assertNull(ManualApkTaskStore.pending(ctx))
        // Takes the text after the first ": " of the only logged result for chunk 77 and parses it
        // as the sent report.
        return JSONObject(TestBackend.requests.single { it.startsWith("result_data of chunk 77: ") }.substringAfter(": "))
    }

    // Robolectric's getPackageArchiveInfo fails on any APK once GET_SIGNING_CERTIFICATES is asked for, so no package is read.
    @Test fun showsSeededTaskAndAnalyzesServedApk() {
        open()
        listOf("Demo App", "Customer: Acme", "Reward: 2.5000 credits", "Install and open it").forEach { compose.onNodeWithText(it).assertExists() }
        analyze()
        // The asset was fetched for chunk 77 and apk-1, and the logged line ends with the server's
        // 200 answer.
        assertTrue(sent("app-asset-download&chunk_id=77&asset_id=apk-1").endsWith("-> 200"))
        compose.onNodeWithText("Submit report").assertIsEnabled()
    }

    @Test fun wrongExpectedHashIsRefusedAndReportedAsMismatch() {
        open("0".repeat(64))
        analyze("APK SHA-256 mismatch")
        // A refused APK is still reportable; the hash mismatch becomes the report's
        // install_result.
        assertEquals("apk_hash_mismatch", submit().getString("install_result"))
    }

    @Test fun openInstallerAsksForUnknownSourcesThenOpensInstaller() {
        open(); analyze()
        // First tap: installs from unknown sources are not allowed yet, so the screen starts the
        // manage-unknown-app-sources settings.
        tap("Open installer"); await("Allow installs from this app, then tap again.")
        scenario.onActivity { assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(it).nextStartedActivity.action) }
        // Once installs are allowed, the second tap starts the installer on a FileProvider content
        // URI for the cached chunk-77.apk.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        tap("Open installer"); await("Android installer opened")
        scenario.onActivity { val intent = shadowOf(it).nextStartedActivity
            assertEquals("content://example.worker.fileprovider/cache/manual-apk/chunk-77.apk", intent.data.toString()) }
        // Opening the installer does not count as installed, so the report still says
        // install_failed.
        assertEquals("install_failed", submit().getString("install_result"))
    }

    @Test fun claimedInstallNeedsProofScreenshotThenReportIsSent() {
        open(); analyze()
        // Toggling the first switch claims an install, so submit then asks for proof. The prompt
        // shows twice, as a message and as a button, hence the wait for two matches and the filter
        // on click action.
        check(isToggleable(), 0); tap("Submit report")
        compose.waitUntil { compose.onAllNodesWithText("Attach a screenshot of the installed app").fetchSemanticsNodes().size == 2 }
        compose.onNode(hasText("Attach a screenshot of the installed app") and hasClickAction()).performScrollTo().performClick()
        val png = File(ctx.cacheDir, "proof.png").apply { writeBytes(File("stubs/seed-files/sample.png").readBytes()) }
        // Answers the image picker with the proof PNG's file URI.
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))) }
        await("Screenshot uploaded")
        val report = submit()
        assertEquals("installed", report.getString("install_result"))
        // The report carries the uploaded proof's asset id, which starts with "asset-".
        assertTrue(report.getString("proof_screenshot_asset_id").startsWith("asset-"))
    }

    @Test fun reportScoreTakesTwentyPerIssue() {
        open(); analyze()
        // The third switch and the third selectable option give worker_cancelled and three failure
        // reasons, so the score is 100 − 3 × 20 = 40, which the report grades D.
        check(isToggleable(), 2); check(isSelectable(), 2)
        val report = submit()
        assertEquals("worker_cancelled", report.getString("install_result"))
        val verdict = report.getJSONObject("verdict_v2")
        assertEquals("[\"install_failed\",\"worker_observed_crash\",\"crashes\"]", verdict.getJSONArray("failure_reasons").toString())
        assertEquals(40, verdict.getInt("score")); assertEquals("D", verdict.getString("grade"))
    }

    @Test fun rejectFailsChunkWithNotesAndClearsTask() {
        open()
        compose.onNodeWithText("Notes").performScrollTo().performTextInput("slow")
        tap("Reject task")
        compose.waitUntil(10_000) { ManualApkTaskStore.pending(ctx) == null }
        // Reject fails the chunk through app-task-fail, with the typed notes appended to the
        // reason.
        assertTrue(sent("app-task-fail").contains("\"reason\":\"Worker rejected manual APK test: slow\""))
    }

    @Test fun blockReportsBlockAndClearsTask() {
        open()
        compose.onNodeWithText("Notes").performScrollTo().performTextInput("spam")
        tap("Block customer"); await("Customer blocked.")
        assertNull(ManualApkTaskStore.pending(ctx))
        // Block sends the chunk id and the notes, and the server answers 200.
        assertTrue(sent("app-block-client").contains("{\"chunk_id\":77,\"notes\":\"spam\"} -> 200"))
    }
}
