/*
 * Checks the History tab against three seeded tasks, which the tests complete by calling
 * ComputeWorker.runNodeCycle directly, so the list holds what the server reports as done. Delete
 * does not remove server history. It stores a local cutoff task id, and only tasks whose id is at
 * least that cutoff are listed. reopen switches to another tab and back so History loads its list
 * again.
 */
package com.evnezo.network

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task history from the stand-in, Delete (a local cutoff), and the cutoff rule. */
@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val noTasks get() = MainTabs.app.getString(R.string.no_tasks)

    /**
     * Any network and a zero minimum battery keep the node cycle in completeTasks from pausing on
     * device state.
     */
    @Before fun seedThreeTasks() = MainTabs.signIn("""{"accounts":[{"email":"w@example.com","password":"password123"}],"tasks":[
        {"id":5,"type":"ARRAY_SUM_TASK","title":"Sum","input":{"values":[1,2]},"expected":"3"},
        {"id":6,"type":"PRIME_SEARCH_TASK","title":"P7","input":{"number":7}},
        {"id":7,"type":"PRIME_SEARCH_TASK","title":"P11","input":{"number":11}}]}""",
        ComputeSettings(enabled = true, networkMode = NetworkMode.ANY_NETWORK, minBattery = 0))

    private fun completeTasks(n: Int) = repeat(n) {
        // Each cycle must complete one task. The tests rely on tasks being taken in seed order: 5,
        // then 6, then 7.
        assert(runBlocking { ComputeWorker.runNodeCycle(MainTabs.app) } is NodeCycleResult.Completed)
    }
    private fun reopen() { MainTabs.switchTo(compose, "Worker"); MainTabs.switchTo(compose, "History") }

    @Test fun listShowsTasksEmptyStateAndFailure() {
        MainTabs.open(compose, "History").use {
            MainTabs.waitText(compose, noTasks)
            completeTasks(1)
            reopen()
            MainTabs.waitText(compose, "Sum")
            compose.onNodeWithText("ARRAY_SUM_TASK · completed · 1/1").assertExists()
            // With the backend stopped, the next reload fails and shows the connection error
            // instead of the list.
            TestBackend.stop()
            reopen()
            MainTabs.waitText(compose, "Failed to connect")
        }
    }

    @Test fun deleteHidesTheListedTasksAcrossRestartsButNotNewerOnes() {
        completeTasks(2)
        MainTabs.open(compose, "History").use {
            MainTabs.waitText(compose, "P7")
            compose.onNodeWithText(MainTabs.app.getString(R.string.delete)).performClick()
            MainTabs.waitText(compose, "History cleared")
            compose.onNodeWithText(noTasks).assertExists()
        }
        // A fresh screen still shows no tasks, so the cutoff is persisted and not held by the
        // first screen.
        MainTabs.open(compose, "History").use { MainTabs.waitText(compose, noTasks) }
        completeTasks(1)
        MainTabs.open(compose, "History").use {
            MainTabs.waitText(compose, "P11")
            listOf("Sum", "P7").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        }
        // The server still returns all three tasks; only the local view hides two of them.
        assertEquals(3, runBlocking { ApiClient.service.taskHistory().data?.size })
    }

    @Test fun aTaskShowsWhenItsIdIsAtLeastTheCutoff() {
        completeTasks(3)
        // With cutoff 6, task 5 (Sum) is below it and hidden, while task 6 (P7) and task 7 (P11)
        // are shown.
        runBlocking { MainTabs.store.setHiddenHistoryBeforeTaskId(6) }
        MainTabs.open(compose, "History").use {
            MainTabs.waitText(compose, "P11")
            compose.onNodeWithText("P7").assertExists()
            compose.onNodeWithText("Sum").assertDoesNotExist()
        }
    }
}
