/*
 * Runs HumanReviewTaskActivity against TestBackend seeded with four review tasks, plus a rejected
 * submission for each id a test passes. It checks the list, the filters, accepting, executing and
 * submitting a task, and the actions on rejected work. open must come first in every test: it
 * seeds the backend, sets the app context and session token, launches the activity and waits for
 * the list. Clicks use the semantics OnClick action. calls counts logged requests by their action
 * parameter, so a test can assert how often each endpoint was hit.
 */
package com.evnezo.network

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Human review screens against the backend stand-in, as a signed-in worker uses them. */
@RunWith(RobolectricTestRunner::class)
class HumanReviewTest {
    @get:Rule val ui = createEmptyComposeRule()
    private lateinit var screen: ActivityScenario<HumanReviewTaskActivity>

    /**
     * The single yes_no question gets id id*10, so tasks never share a question id. rec and shot
     * are written as 0/1 flags.
     */
    private fun task(id: Int, title: String, secs: Int, reward: Double, rec: Int = 0, shot: Int = 1) =
        """{"id":$id,"title":"$title","estimated_time_seconds":$secs,"reward_per_worker":$reward,"require_screen_recording":$rec,
           "require_screenshot":$shot,"questions":[{"id":${id * 10},"question_text":"Did all images load?","question_type":"yes_no"}]}"""

    private fun open(vararg rejected: Int) {
        // Task 1 (30 s, 0.2) needs no screenshot, task 2 (300 s, 2.0) and task 3 (45 s, 1.0) need
        // one, and task 4 needs a screen recording. The filter and submit tests rely on these
        // differences.
        val tasks = listOf(task(1, "Quick cheap", 30, 0.2, shot = 0), task(2, "Long rich", 300, 2.0), task(3, "Quick rich", 45, 1.0),
            task(4, "Recorded", 30, 1.0, rec = 1)) + rejected.map { task(it, "Old $it", 60, 1.0) }
        // Each rejected id gets both a task titled "Old id" and a client_rejected submission with
        // a review note for the signed-in account.
        val subs = rejected.map { """{"account":"w@example.com","task_id":$it,"status":"client_rejected","review_note":"Too short"}""" }
        TestBackend.start("""{"accounts":[{"email":"w@example.com","password":"password123"}],"review_tasks":$tasks,"review_submissions":$subs}""")
        AppContextHolder.setContext(ApplicationProvider.getApplicationContext())
        TokenHolder.token = runBlocking { ApiClient.service.login(mapOf("email" to "w@example.com", "password" to "password123")).data!!.token }
        screen = ActivityScenario.launch(HumanReviewTaskActivity::class.java)
        // Quick rich confirms the task list loaded. When rejections were seeded, their cards must
        // also be shown before the test acts.
        await("Quick rich"); if (rejected.isNotEmpty()) await("Client rejected")
    }

    private fun await(text: String) = ui.waitUntil(10_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Picks the i-th match in tree order, for buttons whose text repeats on every card.
     */
    private fun click(text: String, i: Int = 0) = ui.onAllNodesWithText(text)[i].performSemanticsAction(SemanticsActions.OnClick)
    private fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches "action=" plus the name followed by a space, an ampersand or the end of the logged
     * line. A name never counts requests for a longer action that starts with it.
     */
    private fun calls(action: String) = TestBackend.requests.count { "action=$action " in "$it " || it.contains("action=$action&") }

    @Test fun listShowsTasksSubmissionsAndRefreshes() {
        open(7)
        assertTrue(shown("Long rich") && shown("Quick cheap"))
        ui.onNodeWithText("Rejections & disputes").assertExists()
        ui.onNodeWithText("Client rejected").assertExists()
        click("Refresh tasks")
        // The refresh must fetch submissions again: one call on opening plus one on refresh makes
        // two.
        ui.waitUntil(10_000) { calls("app-human-review-submissions") == 2 }
    }

    @Test fun filtersOnlyNarrowTheList() {
        open()
        // Recorded (task 4) is hidden by default and only shows once the third switch is on.
        assertFalse(shown("Recorded"))
        val switches = ui.onAllNodes(isToggleable())
        // Switch one keeps short tasks: Long rich (300 s) goes, Quick cheap (30 s) stays. Switch
        // two keeps Long rich (2.0) and Quick rich (1.0) but drops Quick cheap (0.2). Each switch
        // is turned off before the next is turned on.
        switches[0].performClick()
        assertFalse(shown("Long rich")); assertTrue(shown("Quick cheap"))
        switches[0].performClick(); switches[1].performClick()
        assertFalse(shown("Quick cheap")); assertTrue(shown("Long rich") && shown("Quick rich"))
        switches[1].performClick(); switches[2].performClick()
        assertTrue(shown("Recorded") && shown("Quick cheap") && shown("Long rich"))
    }

    private fun back() = screen.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun answer(text: String) = ui.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    @Test fun acceptOpensTheTaskWithItsQuestions() {
        open()
        // With Recorded hidden, the Accept buttons follow tasks 1 to 3, so index 2 accepts Quick
        // rich and index 1 accepts Long rich.
        click("Accept task", 2)
        await("Start and open website")
        assertTrue(shown("Quick rich") && shown("Did all images load? *"))
    }

    @Test fun executeWithScreenshotAndSubmit() {
        open()
        click("Accept task", 1)
        await("Start and open website"); click("Start and open website")
        await("Done"); assertTrue(shown("Time: "))
        // The first back returns from the website to the task; the second asks about leaving, and
        // Stay keeps the task with its answer field.
        back(); await("Open website again")
        back(); await("Leave the task?"); click("Stay")
        answer("yes")
        // Copies the sample PNG into a temp file so the returned URI points to a readable file.
        val png = File.createTempFile("proof", ".png").apply { writeBytes(File("stubs/seed-files/sample.png").readBytes()) }
        click("Attach screenshot")
        screen.onActivity {
            // Answers the picker that Attach screenshot started with the PNG's file URI, through
            // Robolectric's activity shadow.
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        await("Screenshot attached.")
        click("Submit")
        await("My submissions"); ui.waitUntil(10_000) { shown("Submitted") }
        // Long rich is no longer offered once submitted, so only its submission card still names
        // it.
        assertEquals(1, ui.onAllNodesWithText("Long rich").fetchSemanticsNodes().size) // taken: now only among my submissions
        // The screenshot is uploaded once before the single submit request.
        assertEquals(1, calls("app-human-review-artifact-upload")); assertEquals(1, calls("app-human-review-submit"))
    }

    @Test fun submitRefusedWithoutScreenshotAndServerErrorShows() {
        open()
        click("Accept task", 1); await("Start and open website"); click("Start and open website")
        await("Done"); click("Done")
        answer("yes"); click("Submit")
        // Long rich requires a screenshot, so submit is refused on the device and no submit
        // request is sent.
        await("Attach a screenshot before submitting.")
        assertEquals(0, calls("app-human-review-submit"))
        back(); await("Leave the task?"); click("Leave")
        // Quick cheap (task 1) needs no screenshot, so its refusal comes from the unanswered
        // required question instead.
        await("Quick cheap"); click("Accept task", 0); await("Start and open website"); click("Start and open website")
        await("Done"); click("Done"); click("Submit")
        await("Answer required: Did all images load?")
    }

    @Test fun problemSubmissionsDisputeAcceptAndRework() {
        open(7, 8, 9)
        // Seeds rejected submissions 7, 8 and 9, disputes the first card, then accepts the
        // rejection on the second card.
        click("Dispute rejection", 0); ui.waitUntil(10_000) { shown("Disputed") }
        click("Accept rejection", 1); ui.waitUntil(10_000) { ui.onAllNodesWithText("Rejection accepted").fetchSemanticsNodes().isNotEmpty() }
        assertFalse("the accepted card's note moved to another card", shown("Rejection accepted."))
        click("Rework submission", 1); await("Start and open website")
        assertTrue(shown("Old 7"))
        // Dispute, accept-rejection and rework must each be sent exactly once; the assertion
        // message names the action.
        listOf("dispute", "accept-rejection", "rework").forEach { assertEquals(it, 1, calls("app-human-review-$it")) }
    }

    @Test fun statusLabel() {
        assertEquals("Client rejected", mnSubmissionStatusLabel("client_rejected"))
        assertEquals("Submitted", mnSubmissionStatusLabel("submitted"))
    }
}
