/*
 * Shared helpers and tests for ComputeWorker's node cycle; MediaTaskTest also uses the top-level
 * helpers. nodeReady seeds TestBackend and a signed-in, enabled node on a charging Wi-Fi device.
 * device sets battery, network and thermal state through a sticky broadcast and Robolectric
 * shadows. cycle runs one runNodeCycle, and sent and failReasons read the request log. The tests
 * cover the scheduled job completing three tasks, gate and session checks that stop before any
 * claim, and checks that fail bad chunks.
 */
package com.evnezo.network

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.*
import android.os.*
import androidx.work.*
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the stand-in with [tasks], registers a new user, charges the device on Wi-Fi; returns the token. */
fun nodeReady(tasks: String, settings: ComputeSettings = ComputeSettings(enabled = true), seed: String = ""): String = runBlocking {
    TestBackend.start("""{"tasks":[$tasks]$seed}""")
    AppContextHolder.context = app
    // nanoTime makes each registered email unique, so repeated calls within one run do not reuse
    // an account.
    val token = ApiClient.service.register(mapOf("email" to "n${System.nanoTime()}@example.com", "password" to "password123")).data!!.token
    SettingsStore(app).setSession(UserSession(true, false, token))
    SettingsStore(app).set(settings)
    // 90% battery, charging and on Wi-Fi passes the checks in gateAndSessionStopBeforeClaiming
    // under the default settings.
    device(90, true, TRANSPORT_WIFI)
    token
}

fun device(battery: Int, charging: Boolean, transport: Int?, thermal: Int = 0) {
    // Level 90 with scale 100 reads as 90%; the status extra decides whether the device counts as
    // charging.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // A null transport sets no capabilities for the active network, which the cycle reports as no
    // network connection.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, transport?.let { ShadowNetworkCapabilities.newInstance().also { c -> shadowOf(c).addTransportType(it) } })
    shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(thermal)
}

fun cycle(): NodeCycleResult = runBlocking { ComputeWorker.runNodeCycle(app) }
/**
 * Filters an array copy of the request log, keeping lines where the action is followed by a space.
 */
fun sent(action: String) = TestBackend.requests.toTypedArray().filter { "action=$action " in it }
/**
 * Takes the first "reason" string from each app-task-fail request, in the order they were sent.
 */
fun failReasons() = sent("app-task-fail").map { Regex("\"reason\":\"([^\"]*)\"").find(it)!!.groupValues[1] }

/** The node cycle run by WorkManager and by runNodeCycle against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NodeCycleTest {
    @After fun stop() = TestBackend.stop()

    @Test fun scheduledWorkerRunsThreeCyclesAndSubmitsResults() {
        nodeReady("""{"type":"ARRAY_SUM_TASK","input":{"values":[1,2,3,4,5,6,7,8,9,10]},"reward":1.5}, {"type":"PRIME_SEARCH_TASK","input":{"number":7919}},
            {"type":"TEXT_CLEANUP_TASK","input":{"text":"  Hello    Mobile   NODE  ","lowercase":true}}""")
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ComputeWorker.schedule(app, ComputeSettings(enabled = true))
        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosForUniqueWork("safe_compute").get().single().id
        for (n in 1..3) {
            // Each pass has the test driver mark the period and every constraint as met, so the
            // periodic job runs once more.
            WorkManagerTestInitHelper.getTestDriver(app)!!.run { setPeriodDelayMet(id); setAllConstraintsMet(id) }
            val until = System.currentTimeMillis() + 20_000
            // Idles the main looper in 50 ms steps until the n-th result was sent and the job is
            // back in ENQUEUED, giving up after 20 s.
            while ((sent("app-task-result").size < n || work.getWorkInfoById(id).get()!!.state != WorkInfo.State.ENQUEUED) && System.currentTimeMillis() < until)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // Expected results: 1 through 10 sum to 55, 7919 is prime, and the text is trimmed, its
        // runs of spaces collapsed, and lowercased.
        assertEquals(listOf("55", "true", "hello mobile node"), sent("app-task-result").map { Regex("\"result_data\":\"([^\"]*)\".* -> 200$").find(it)!!.groupValues[1] })
        assertEquals(List(3) { "completed" }, runBlocking { ApiClient.service.taskHistory() }.data!!.map { it.status })
        // All three seeded tasks are done, so a further cycle finds nothing to claim.
        assertEquals(NodeCycleResult.Idle("No task available"), cycle())
    }

    @Test fun gateAndSessionStopBeforeClaiming() {
        nodeReady("""{"type":"ARRAY_SUM_TASK","input":{"values":[1]}}""")
        val on = ComputeSettings(enabled = true)
        fun pause(s: ComputeSettings, battery: Int, charging: Boolean, transport: Int?, thermal: Int = 0): NodeCycleResult {
            runBlocking { SettingsStore(app).set(s) }
            device(battery, charging, transport, thermal)
            return cycle()
        }
        // In order: node off; no transport; cellular under the default network mode; ethernet with
        // mobile data allowed; discharging with chargingOnly; 39% battery; thermal status 3.
        assertEquals(listOf("Node is stopped", "No network connection", "Waiting for Wi-Fi", "Waiting for Wi-Fi or mobile data",
            "Waiting for charging", "Battery is below 40%", "Paused: high temperature").map { NodeCycleResult.Paused(it) },
            listOf(pause(ComputeSettings(), 90, true, TRANSPORT_WIFI), pause(on, 90, true, null), pause(on, 90, true, TRANSPORT_CELLULAR),
                pause(on.copy(networkMode = NetworkMode.MOBILE_DATA_ALLOWED), 90, true, TRANSPORT_ETHERNET),
                pause(on.copy(chargingOnly = true), 90, false, TRANSPORT_WIFI), pause(on, 39, true, TRANSPORT_WIFI), pause(on, 90, true, TRANSPORT_WIFI, 3)))
        device(90, true, TRANSPORT_WIFI)
        // A pending manual APK task pauses the cycle until the worker reports, and the cycle
        // starts ManualApkTestActivity.
        ManualApkTaskStore.save(app, NextChunk(7, "MANUAL_APK_TEST_TASK", "{}", timeout_seconds = 60))
        assertEquals(NodeCycleResult.Paused("Manual APK test is waiting for worker report"), cycle())
        assertEquals(ManualApkTestActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // From the background only the notification can open it.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(ManualApkTestActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        ManualApkTaskStore.clear(app)
        // The default session, a session whose second flag is true, and a blank token each give
        // the same sign-in error.
        for (session in listOf(UserSession(), UserSession(true, true, "t"), UserSession(true, false, " "))) {
            runBlocking { SettingsStore(app).setSession(session) }
            assertEquals(NodeCycleResult.Error("Sign in with a user account"), cycle())
        }
        // No case in this test reached a claim request.
        assertEquals(emptyList<String>(), sent("app-task-claim"))
    }

    @Test fun checksumAllowListAndCategoryFailTheChunk() {
        // Checksum "00" does not match the payload, BENCHMARK_TASK is outside the configured
        // supported types, and website checks are turned off in the settings.
        nodeReady("""{"type":"PRIME_SEARCH_TASK","input":{"number":97},"checksum":"00"}, {"type":"BENCHMARK_TASK","input":{}},
            {"type":"WEBSITE_CHECK_TASK","input":{}}""", ComputeSettings(enabled = true, websiteChecks = false),
            ""","config":{"supported_task_types":["PRIME_SEARCH_TASK","WEBSITE_CHECK_TASK"]}""")
        assertEquals(NodeCycleResult.Error("Task payload integrity check failed"), cycle())
        assertEquals(NodeCycleResult.Error("Server offered unsupported task type"), cycle())
        // A disabled category pauses the cycle, yet the chunk is still failed, as failReasons
        // shows next.
        assertEquals(NodeCycleResult.Paused("Task category disabled: website checks"), cycle())
        assertEquals(listOf("Payload checksum mismatch", "Task type is not enabled by the local safety allow-list", "Task category disabled: website checks"), failReasons())
        assertEquals(emptyList<String>(), sent("app-task-result"))
    }
}
