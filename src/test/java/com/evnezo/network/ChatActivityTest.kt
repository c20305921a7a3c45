/*
 * Exercises ChatActivity against TestBackend as a signed-in worker. signIn seeds one account, one
 * review task, seven submissions and optionally one support thread, logs in through ApiClient,
 * stores the session and sets the in-memory token. Helpers launch the activity with an optional
 * assignment id, wait for text outside editable fields, click after scrolling, and count backend
 * requests by action. The tests cover the thread list, refresh, opening and leaving a thread,
 * sending, review chats, five-second polling and how the stored session fills a blank token.
 */
package com.evnezo.network

import android.content.Intent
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

/** ChatActivity against the backend stand-in, as a signed-in worker uses it. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** Starts the stand-in, signs in and stores the session; the in-memory token is [memToken]. */
    private fun signIn(threads: Boolean = true, stored: String? = null, memToken: (String) -> String? = { null }): String {
        val thread = """{"account":"w@example.com","subject":"Payout question","messages":[{"from":"w@example.com","text":"When is my payout?"},
            {"from":"support","text":"Within 24 hours."}]}"""
        val subs = List(7) { """{"account":"w@example.com","task_id":1}""" }
        TestBackend.start("""{"accounts":[{"email":"w@example.com","password":"password123"}],"review_tasks":[{"id":1,"title":"T"}],
            "review_submissions":$subs,"chat_threads":[${if (threads) thread else ""}]}""")
        AppContextHolder.setContext(app)
        // Clearing the token first makes the login call run without a token left over from an
        // earlier test.
        TokenHolder.token = null
        val token = runBlocking { ApiClient.service.login(mapOf("email" to "w@example.com", "password" to "password123")).data!!.token }
        // A stored value replaces the login token in the saved session, letting a test save a
        // token the backend never issued.
        runBlocking { SettingsStore(app).setSession(UserSession(true, false, stored ?: token)) }
        // memToken decides what ChatActivity finds in TokenHolder at launch: null by default, a
        // blank string or the real login token.
        TokenHolder.token = memToken(token)
        return token
    }

    private fun launch(assignmentId: Long? = null) = ActivityScenario.launch<ChatActivity>(
        Intent(app, ChatActivity::class.java).apply { assignmentId?.let { putExtra("assignment_id", it) } })
    private fun await(text: String) = ui.waitUntil(5000) { shown(text) }
    /**
     * Excluding nodes with a set-text action keeps text typed into the message field from
     * satisfying a wait meant for a sent message.
     */
    private fun shown(text: String) = ui.onAllNodes(hasText(text, substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()
    private fun calls(action: String) = TestBackend.requests.count { "action=$action" in it }
    private fun newThread(subject: String) = runBlocking {
        // Opens a thread through the API outside the UI, so the screen only shows it after a
        // refresh or a poll.
        ApiClient.service.chatThreadOpen(mapOf("context_type" to "support", "context_id" to 1, "subject" to subject))
    }

    @Test fun listsThreadsAndRefreshes() {
        signIn()
        launch()
        await("Payout question")
        ui.onNodeWithText("No conversations yet.").assertDoesNotExist()
        newThread("Second question")
        click("Refresh")
        await("Second question")
    }

    @Test fun emptyListSaysSo() {
        signIn(threads = false)
        launch()
        ui.waitUntil(5000) { calls("chat-threads") > 0 }
        ui.onNodeWithText("No conversations yet.").assertExists()
    }

    @Test fun opensThreadAndGoesBack() {
        signIn()
        launch()
        await("Payout question")
        click("Payout question")
        await("When is my payout?")
        click("Back to conversations")
        await("Payout question")
        ui.onNodeWithText("Back to conversations").assertDoesNotExist()
    }

    @Test fun sendsMessageButNotBlankOne() {
        signIn()
        launch()
        await("Payout question")
        click("Payout question")
        await("When is my payout?")
        // Whitespace-only input must not reach the backend, which is checked by the zero count of
        // chat-message-send requests.
        ui.onNode(hasSetTextAction()).performTextInput("   ")
        click("Send")
        ui.waitForIdle()
        assertEquals(0, calls("chat-message-send"))
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput("Thanks, got it")
        click("Send")
        await("Thanks, got it")
        assertEquals(1, calls("chat-message-send"))
    }

    @Test fun assignmentIdOpensReviewChat() {
        signIn()
        // Assignment id 7 makes the activity open a review thread titled Human Review #7, with
        // exactly one chat-thread-open request.
        launch(7)
        await("Human Review #7")
        ui.onNodeWithText("Back to conversations").assertExists()
        assertEquals(1, calls("chat-thread-open"))
    }

    @Test fun pollsListEveryFiveSeconds() {
        signIn()
        launch()
        val start = ui.mainClock.currentTime // the poll's first wait starts with the screen
        await("Payout question")
        // With auto-advance off, the poll timer moves only when the test advances the clock.
        ui.mainClock.autoAdvance = false
        ui.waitUntil(5000) { calls("chat-threads") == 1 } // the reader thread may record it after the list shows
        newThread("Polled question")
        // Moves to 4000 ms after the screen started, one second short of the five-second poll, so
        // there must still be only one list request.
        ui.mainClock.advanceTimeBy(start + 4000 - ui.mainClock.currentTime)
        ui.waitForIdle()
        assertEquals(1, calls("chat-threads"))
        // Another 1100 ms carries the clock past 5000 ms, so the poll fires and the new thread
        // appears.
        ui.mainClock.advanceTimeBy(1100)
        ui.mainClock.autoAdvance = true
        await("Polled question")
    }

    @Test fun storedSessionIsReadOnlyWhenTokenIsBlank() {
        // A blank in-memory token makes the activity load the stored session, so TokenHolder
        // afterwards holds the login token.
        val token = signIn(memToken = { "" })
        val first = launch()
        await("Payout question")
        assertEquals(token, TokenHolder.token)
        first.close()
        // With a valid in-memory token and a stale stored one, the activity keeps the in-memory
        // token instead of taking the stored value.
        signIn(stored = "stale-token", memToken = { it })
        launch()
        await("Payout question")
        assertNotEquals("stale-token", TokenHolder.token)
    }
}
