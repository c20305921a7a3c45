package com.evnezo.network

import androidx.compose.ui.platform.AndroidUiDispatcher
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Starts the backend stand-in (stubs/backend.py) for a test, fresh each time with the seed given,
 * always on the one port that BuildConfig.API_BASE_URL was pointed at for this JVM.
 */
object TestBackend {
    // Kept in the JVM-wide system properties: each Robolectric sandbox (e.g. another graphics
    // mode) loads its own TestBackend, and all of them share the one port.
    private var process: Process?
        get() = System.getProperties()["test.backend.process"] as Process?
        set(value) { if (value == null) System.getProperties().remove("test.backend.process") else System.getProperties()["test.backend.process"] = value }
    val requests: MutableList<String> = CopyOnWriteArrayList() // tests count it while the reader thread appends

    private val port: Int by lazy {
        System.getProperty("test.backend.port")?.toInt() ?: ServerSocket(0).use { it.localPort }.also {
            System.setProperty("test.backend.port", it.toString())
            System.setProperty("api.base.url", "http://127.0.0.1:$it/api/")
            // Once per JVM, like the port: the stand-in ends with the tests even if none stops it.
            Runtime.getRuntime().addShutdownHook(Thread { process?.destroyForcibly() })
        }
    }

    /** Restarts the stand-in with [seedJson] as its seed and returns its base URL. */
    fun start(seedJson: String = File("stubs/seed.json").readText()): String {
        unstickComposeMainDispatcher()
        stop()
        val seed = File.createTempFile("seed", ".tmp", File("stubs")).apply { writeText(seedJson); deleteOnExit() }
        val started = ProcessBuilder("python3", "stubs/backend.py", "--port", port.toString(), "--seed", seed.path)
            .redirectErrorStream(true).start()
        process = started
        requests.clear()
        val out = started.inputStream.bufferedReader()
        val first = out.readLine() ?: error("backend stand-in did not start")
        check("listening" in first) { first }
        Thread { out.lineSequence().forEach { requests += it } }.apply { isDaemon = true }.start()
        return "http://127.0.0.1:$port/api/"
    }

    fun stop() {
        process?.let { freeze(false); it.destroy(); it.waitFor() }
        process = null
    }

    /** Stops (or resumes) the stand-in's process: requests to it wait until it resumes. */
    fun freeze(frozen: Boolean) {
        process?.let { ProcessBuilder("kill", if (frozen) "-STOP" else "-CONT", it.pid().toString()).start().waitFor() }
    }

    /**
     * Compose's main dispatcher is one for the whole JVM, but Robolectric empties the main looper after
     * each test: a dispatch it had posted is then lost, it thinks one is still pending and never runs
     * again (global snapshot writes stay unapplied and Compose never gets idle). This posts it afresh.
     */
    private fun unstickComposeMainDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }
}
