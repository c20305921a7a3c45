/*
 * Drives the signed-in main screen under Robolectric against TestBackend and checks the dashboard.
 * It covers four things: cards filled by the refresh that repeats on the test clock, no attention
 * or unread mark for a newly registered account, the local benchmark unlocking Start Node, and
 * buttons and tabs opening their screens. Each test signs in through signIn, which stores a
 * session and launches; `use` closes what launch returns when the block ends. work and started
 * read the "safe_compute" unique job state and the next start Robolectric recorded.
 */
package com.evnezo.network

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dashboard refresh, local benchmark, start/stop node, navigation. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp()

    /**
     * The default token comes from a real login against TestBackend.
     * noAttentionOrUnreadMarkWhenZero passes the token of a newly registered account instead.
     */
    private fun signIn(token: String = runBlocking { EvneZoApi.login("w@x.io", "password123") }) =
        runBlocking { store.setSession(UserSession(true, false, token)) }.let { launch() }
    /**
     * Null when no "safe_compute" work exists; otherwise the state of the first WorkInfo for that
     * name.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("safe_compute").get().firstOrNull()?.state
    /**
     * An activity start is checked before a service start. Each read consumes the recorded intent,
     * so every assertion needs its own new start.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className ?: shadowOf(app).nextStartedService?.component?.className

    @Test fun refreshFillsCardsAndRepeatsEvery15s() { signIn().use {
        compose.waitText("25.00")
        compose.onNodeWithText("3").assertExists()
        compose.waitText("! " + str(R.string.hr_rejected_disputes)) // the refresh asks for it after the stats
        compose.onNodeWithText(str(R.string.chat_title) + " ! " + str(R.string.chat_unread, 1)).assertExists()
        // Claims a task and posts its result straight through the API, so the refresh that follows
        // sees changed totals: 25.00 becomes 26.50 and 3 becomes 4.
        runBlocking { ApiClient.service.result(ResultRequest(ApiClient.service.claim().data!!.id, "3", 5)) }
        // Advancing the compose test clock by 15 s, not waiting in real time, is what makes the
        // repeat refresh run.
        compose.mainClock.advanceTimeBy(15_000)
        compose.waitText("26.50")
        compose.onNodeWithText("4").assertExists()
    } }

    @Test fun noAttentionOrUnreadMarkWhenZero() { signIn(runBlocking { EvneZoApi.register("n@x.io", "password123") }).use {
        // Waits until both the submissions and the unread requests were sent, so the absent marks
        // are checked after the data came back and not before it.
        compose.waitUntil(10_000) { TestBackend.requests.count { "submissions" in it || "unread" in it } >= 2 }
        compose.waitForIdle()
        compose.onNodeWithText(str(R.string.chat_title)).assertExists()
        compose.onNodeWithText(str(R.string.hr_rejected_disputes), substring = true).assertDoesNotExist()
    } }

    @Test fun benchmarkEnablesStartWhichStartsAndStopsNode() { signIn().use {
        compose.onNodeWithText("Start Node").assertIsNotEnabled()
        compose.onNodeWithText("Run local benchmark").tap()
        compose.waitText("Verified locally · ${Runtime.getRuntime().availableProcessors()} cores")
        // Waits for the persisted benchmark, so the enabled Start Node checked next follows from
        // stored state.
        compose.waitUntil(5_000) { runBlocking { store.getBenchmark() } != null }
        compose.onNodeWithText("Start Node").assertIsEnabled().tap()
        compose.waitText("Node is running")
        assertEquals(NODE, started())
        // Starting must both enqueue the safe_compute work and persist enabled; stopping must
        // cancel it and clear enabled.
        compose.waitUntil(5_000) { work() == WorkInfo.State.ENQUEUED && runBlocking { store.get().enabled } }
        compose.onNodeWithText("Stop Node").tap()
        compose.waitText("Node is stopped")
        assertEquals(NODE, shadowOf(app).nextStoppedService?.component?.className)
        compose.waitUntil(5_000) { work() == WorkInfo.State.CANCELLED && !runBlocking { store.get().enabled } }
    } }

    @Test fun buttonsAndBarOpenTheirScreens() { signIn().use {
        compose.waitText("Paused worker node")
        compose.onNodeWithText(str(R.string.hr_entrance_title)).tap()
        assertEquals(HumanReviewTaskActivity::class.java.name, started())
        compose.onNodeWithText(str(R.string.chat_title), substring = true).tap()
        assertEquals(ChatActivity::class.java.name, started())
        compose.onNodeWithText(str(R.string.help_menu_title)).tap()
        assertEquals(ChatActivity::class.java.name, started())
        // Each tab is paired with a string its screen shows; Tasks and History both show the task
        // history title.
        for ((tab, shows) in listOf("Tasks" to R.string.task_history, "Settings" to R.string.network, "Wallet" to R.string.withdraw_request, "History" to R.string.task_history)) {
            compose.onNodeWithText(tab).tap()
            compose.waitText(str(shows))
        }
        compose.onNodeWithText("Worker").tap()
        compose.waitText("Paused worker node")
    } }
}
