package com.evnezo.network

import java.io.File
import java.net.ServerSocket
import java.util.Collections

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
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val port: Int by lazy {
        System.getProperty("test.backend.port")?.toInt() ?: ServerSocket(0).use { it.localPort }.also {
            System.setProperty("test.backend.port", it.toString())
            System.setProperty("api.base.url", "http://127.0.0.1:$it/api/")
        }
    }

    /** Restarts the stand-in with [seedJson] as its seed and returns its base URL. */
    fun start(seedJson: String = File("stubs/seed.json").readText()): String {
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
        process?.let { it.destroy(); it.waitFor() }
        process = null
    }
}
