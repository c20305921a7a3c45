/*
 * Tests web check tasks with a local HttpServer as the page host, reached through a ProxySelector
 * that routes one public-looking host to it and sends every other host direct. One test runs a
 * whole node cycle: it seeds a task, registers, stores a session and enabled settings, and sets a
 * charging battery and Wi-Fi. It then checks that the page was fetched once and the result
 * submitted. The others call WebTaskExecutor.execute and read its JSON verdict, redirect refusal
 * and URL rules. Both paths go through withMainLooper, so work they post to the main looper runs
 * while the test thread waits.
 */
package com.evnezo.network

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Web check tasks: one run through the node cycle, then the verdict and public-URL rules. */
@RunWith(RobolectricTestRunner::class)
class WebCheckTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var page: HttpServer
    /**
     * Paths the page server received, used to prove whether any request was made.
     */
    private val pageHits = mutableListOf<String>()
    private val loopback get() = "http://127.0.0.2:${page.address.port}"
    // Loopback hosts are refused, so the pages stand at a public-looking host reached through the page server as proxy.
    private val base = "http://shop.example"
    /**
     * Kept for restoring after each test, because the default selector is shared by the whole JVM.
     */
    private val direct = ProxySelector.getDefault()

    @Before fun serve() {
        // A fresh backend with no tasks, so its request log starts empty.
        TestBackend.start("""{"tasks":[]}""")
        page = HttpServer.create(InetSocketAddress("127.0.0.2", 0), 0)
        page.createContext("/") { ex ->
            pageHits += ex.requestURI.path
            // The redirect points at the loopback URL, which must be refused before it is fetched.
            if (ex.requestURI.path == "/moved") ex.responseHeaders.add("Location", "$loopback/")
            val found = ex.requestURI.path == "/"
            val html = if (found) "<html><head><title>Stand-in Shop</title><meta name=\"viewport\" content=\"width=device-width\"></head><body>Hello worker</body></html>"
            else "<html><head><title>Not here</title></head><body>Missing</body></html>"
            val bytes = html.toByteArray()
            // Returns 200 for the root, 302 for /moved and 404 for any other path.
            ex.sendResponseHeaders(if (found) 200 else if (ex.requestURI.path == "/moved") 302 else 404, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        page.start()
        ProxySelector.setDefault(object : ProxySelector() {
            // Requests for the public-looking host go to the page server as an HTTP proxy; every
            // other host goes direct.
            override fun select(uri: URI) = listOf(if (uri.host == "shop.example") Proxy(Proxy.Type.HTTP, page.address) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) {}
        })
    }

    @After fun stop() { page.stop(0); ProxySelector.setDefault(direct) }

    /** Runs [block] off the main thread while this (main) thread runs the main looper, jumping its clock only to due timers. */
    private fun <T> withMainLooper(block: suspend () -> T): T {
        val done = CompletableFuture<T>()
        // The block runs on its own thread; a failure completes the future exceptionally, so get
        // rethrows it wrapped in an ExecutionException.
        thread { runCatching { runBlocking { block() } }.fold({ done.complete(it) }, { done.completeExceptionally(it) }) }
        val looper = shadowOf(Looper.getMainLooper())
        while (!done.isDone) {
            // Runs pending tasks; when the looper is idle, it jumps the clock to the next
            // scheduled task only if one exists.
            if (!looper.isIdle) looper.idle() else if (looper.nextScheduledTaskTime != Duration.ZERO) looper.runToNextTask()
            // The short sleep keeps the loop from spinning while the other thread works.
            Thread.sleep(5)
        }
        return done.get()
    }

    private fun check(input: String, type: String = "WEBSITE_CHECK_TASK") = JSONObject(withMainLooper {
        WebTaskExecutor.execute(ctx, NextChunk(1, type, input, null, 30), "token", "uuid")
    })

    @Test fun webCheckTaskRunsThroughNodeCycle() {
        val input = JSONObject().put("url", "$base/").put("required_text", "Hello worker").toString()
        // Seeds the one website check task that the node cycle will fetch.
        TestBackend.start(JSONObject().put("tasks", org.json.JSONArray().put(JSONObject().put("type", "WEBSITE_CHECK_TASK").put("input", input))).toString())
        AppContextHolder.context = ctx
        // Registering returns the token that is stored as the session below.
        val token = runBlocking { ApiClient.service.register(mapOf("email" to "web@example.com", "password" to "password123")).data!!.token }
        runBlocking {
            SettingsStore(ctx).setSession(UserSession(true, false, token))
            SettingsStore(ctx).set(ComputeSettings(enabled = true))
        }
        // A sticky battery broadcast at 90 of 100 and charging, plus Wi-Fi on the active network,
        // give the node cycle a charged battery and an unmetered network.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })

        val result = withMainLooper { ComputeWorker.runNodeCycle(ctx) }

        assertTrue(result.toString(), result is NodeCycleResult.Completed)
        assertEquals(listOf("/"), pageHits)
        val submitted = TestBackend.requests.single { "action=app-task-result" in it }
        // The logged submission must end with a 200 response and carry an ok status inside the
        // escaped JSON body.
        assertTrue(submitted, submitted.endsWith("-> 200") && "\\\"status\\\":\\\"ok\\\"" in submitted)
    }

    @Test fun verdictFollowsStatusAndRequiredText() {
        // Required text matches regardless of case.
        val pass = check(JSONObject().put("url", "$base/").put("required_text", "hello WORKER").toString())
        assertEquals("pass", pass.getString("verdict"))
        assertEquals("Stand-in Shop", pass.getString("page_title"))
        assertEquals(200, pass.getInt("http_status"))
        // With capture left on, the result carries a screenshot_error field.
        assertTrue(pass.has("screenshot_error"))
        assertEquals("pass", pass.getJSONObject("verdict_v2").getString("status"))

        val missing = check(JSONObject().put("url", "$base/").put("required_text", "Checkout").put("capture_screenshot", false).toString())
        assertEquals("issue", missing.getString("verdict"))
        assertEquals(false, missing.getBoolean("required_text_found"))
        assertEquals("[\"content_mismatch\"]", missing.getJSONArray("failure_reasons").toString())

        // Expected 200 but got 404, and the 404 page lacks the text, so both reasons are listed in
        // that order.
        val gone = check(JSONObject().put("url", "$base/gone").put("expected_status", 200).put("required_text", "Hello worker").put("capture_screenshot", false).toString())
        assertEquals("status_mismatch", gone.getString("status"))
        assertEquals(404, gone.getInt("http_status"))
        assertEquals("[\"status_mismatch\",\"required_text_missing\"]", gone.getJSONArray("failure_reasons").toString())

        // A 404 that was expected counts as ok and passes.
        val expectedGone = check(JSONObject().put("url", "$base/gone").put("expected_status", 404).put("capture_screenshot", false).toString())
        assertEquals("ok", expectedGone.getString("status"))
        assertEquals("pass", expectedGone.getString("verdict"))
    }

    @Test fun redirectToLoopbackIsRefusedBeforeItsRequest() {
        val moved = check(JSONObject().put("url", "$base/moved").put("capture_screenshot", false).toString())
        assertEquals("network_error", moved.getString("status"))
        assertEquals("Private network URLs are not allowed", moved.getString("error_message"))
        // Only /moved was requested; the redirect target never was.
        assertEquals(listOf("/moved"), pageHits)
    }

    @Test fun reportsRedactBearerTokens() =
        assertEquals("Authorization=[redacted]", ReportMetadata.sanitize("Authorization: Bearer abc.123"))

    @Test fun nonPublicUrlsAreRefusedBeforeAnyRequest() {
        for (url in listOf("http://localhost/", "http://printer.local/", "ftp://example.com/file", "$loopback/", "http://[::1]/", "http://169.254.1.1/")) {
            // The refusal arrives as the cause of the future's wrapping exception, so it is
            // unwrapped before its type is checked.
            val error = runCatching { check(JSONObject().put("url", url).toString()) }.exceptionOrNull()?.cause
            assertTrue("$url: $error", error is IllegalArgumentException)
        }
        // Neither the page server nor the backend saw any request.
        assertEquals(emptyList<String>(), pageHits)
        assertEquals(emptyList<String>(), TestBackend.requests.toList())
    }
}
