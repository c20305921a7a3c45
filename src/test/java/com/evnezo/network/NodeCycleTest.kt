package com.evnezo.network

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.BatteryManager
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import android.os.Looper
import java.time.Duration
import org.junit.After
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Starts the stand-in with [tasks], signs a new user in, charges the device and puts it on Wi-Fi. */
fun nodeReady(tasks: String, settings: ComputeSettings = ComputeSettings(enabled = true), seed: String = ""): String = runBlocking {
    TestBackend.start("""{"tasks":[$tasks]$seed}""")
    AppContextHolder.context = app
    val auth = mapOf("email" to "n${System.nanoTime()}@example.com", "password" to "password123")
    val token = ApiClient.service.register(auth).data!!.token
    SettingsStore(app).setSession(UserSession(true, false, token))
    SettingsStore(app).set(settings)
    device(90, true, TRANSPORT_WIFI)
    token
}

fun device(battery: Int, charging: Boolean, transport: Int?, thermal: Int = 0) {
    val status = if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, battery)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status))
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = transport?.let { ShadowNetworkCapabilities.newInstance().also { c -> shadowOf(c).addTransportType(it) } }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(thermal)
}

fun cycle(): NodeCycleResult = runBlocking { ComputeWorker.runNodeCycle(app) }
fun sent(action: String) = TestBackend.requests.toTypedArray().filter { "action=$action " in it }

@RunWith(RobolectricTestRunner::class)
class NodeCycleTest {
    @After fun stop() = TestBackend.stop()

    @Test fun scheduledWorkerRunsThreeCyclesAndSubmitsResults() {
        nodeReady("""{"type":"ARRAY_SUM_TASK","input":{"values":[1,2,3,4,5,6,7,8,9,10]},"reward":1.5},
            {"type":"PRIME_SEARCH_TASK","input":{"number":7919}},
            {"type":"TEXT_CLEANUP_TASK","input":{"text":"  Hello    Mobile   NODE  ","lowercase":true}}""")
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ComputeWorker.schedule(app, ComputeSettings(enabled = true))
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("safe_compute").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        for (n in 1..3) {
            driver.setPeriodDelayMet(id)
            driver.setAllConstraintsMet(id)
            val until = System.currentTimeMillis() + 20_000
            while ((sent("app-task-result").size < n || WorkManager.getInstance(app).getWorkInfoById(id).get()!!.state != WorkInfo.State.ENQUEUED)
                && System.currentTimeMillis() < until) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val results = sent("app-task-result")
        listOf("\"55\"", "\"true\"", "\"hello mobile node\"").forEachIndexed { i, r -> assertTrue(results[i], r in results[i] && results[i].endsWith("200")) }
        assertEquals(listOf("completed", "completed", "completed"), runBlocking { ApiClient.service.taskHistory() }.data!!.map { it.status })
        assertEquals(NodeCycleResult.Idle("No task available"), cycle())
    }

    @Test fun gateAndSessionStopBeforeClaiming() {
        nodeReady("""{"type":"ARRAY_SUM_TASK","input":{"values":[1]}}""")
        fun paused(settings: ComputeSettings, battery: Int, charging: Boolean, transport: Int?, thermal: Int = 0): NodeCycleResult {
            runBlocking { SettingsStore(app).set(settings) }
            device(battery, charging, transport, thermal)
            return cycle()
        }
        val on = ComputeSettings(enabled = true)
        assertEquals(NodeCycleResult.Paused("Node is stopped"), paused(ComputeSettings(), 90, true, TRANSPORT_WIFI))
        assertEquals(NodeCycleResult.Paused("No network connection"), paused(on, 90, true, null))
        assertEquals(NodeCycleResult.Paused("Waiting for Wi-Fi"), paused(on, 90, true, TRANSPORT_CELLULAR))
        assertEquals(NodeCycleResult.Paused("Waiting for Wi-Fi or mobile data"), paused(on.copy(networkMode = NetworkMode.MOBILE_DATA_ALLOWED), 90, true, TRANSPORT_ETHERNET))
        assertEquals(NodeCycleResult.Paused("Waiting for charging"), paused(on.copy(chargingOnly = true), 90, false, TRANSPORT_WIFI))
        assertEquals(NodeCycleResult.Paused("Battery is below 40%"), paused(on, 39, true, TRANSPORT_WIFI))
        assertEquals(NodeCycleResult.Paused("Paused: high temperature"), paused(on, 90, true, TRANSPORT_WIFI, thermal = 3))
        device(90, true, TRANSPORT_WIFI)
        ManualApkTaskStore.save(app, NextChunk(7, "MANUAL_APK_TEST_TASK", "{}", timeout_seconds = 60))
        assertEquals(NodeCycleResult.Paused("Manual APK test is waiting for worker report"), cycle())
        assertEquals(ManualApkTestActivity::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity.component!!.className)
        ManualApkTaskStore.clear(app)
        for (session in listOf(UserSession(), UserSession(true, true, "t"), UserSession(true, false, " "))) {
            runBlocking { SettingsStore(app).setSession(session) }
            assertEquals(NodeCycleResult.Error("Sign in with a user account"), cycle())
        }
        assertEquals(emptyList<String>(), sent("app-task-claim"))
    }

    @Test fun checksumAllowListAndCategoryFailTheChunk() {
        nodeReady("""{"type":"PRIME_SEARCH_TASK","input":{"number":97},"checksum":"00"},
            {"type":"BENCHMARK_TASK","input":{}}, {"type":"WEBSITE_CHECK_TASK","input":{"url":"https://example.com/"}}""",
            ComputeSettings(enabled = true, websiteChecks = false),
            seed = ""","config":{"supported_task_types":["PRIME_SEARCH_TASK","WEBSITE_CHECK_TASK"]}""")
        assertEquals(NodeCycleResult.Error("Task payload integrity check failed"), cycle())
        assertEquals(NodeCycleResult.Error("Server offered unsupported task type"), cycle())
        assertEquals(NodeCycleResult.Paused("Task category disabled: website checks"), cycle())
        val reasons = listOf("Payload checksum mismatch", "Task type is not enabled by the local safety allow-list", "Task category disabled: website checks")
        assertEquals(reasons.map { "\"reason\":\"$it\"" }, sent("app-task-fail").map { Regex("\"reason\":\"[^\"]*\"").find(it)!!.value })
        assertEquals(emptyList<String>(), sent("app-task-result"))
    }
}
