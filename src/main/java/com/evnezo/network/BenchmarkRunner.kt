package com.evnezo.network

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import kotlin.math.sqrt

/**
 * Local benchmark for the dashboard: times a fixed arithmetic workload on the calling thread and
 * records the cores, available RAM, battery level and battery temperature before and after.
 */
object BenchmarkRunner {
    private const val ITERATIONS = 2_000_000

    fun run(context: Context): LocalBenchmark {
        val before = deviceState(context)
        val started = SystemClock.elapsedRealtime()
        var sum = 0.0
        for (i in 1..ITERATIONS) sum += sqrt(i.toDouble())
        // The sum is checked so the loop cannot be dropped as unused work.
        check(sum > 0.0) { "Benchmark produced no result" }
        val durationMs = SystemClock.elapsedRealtime() - started
        val memory = ActivityManager.MemoryInfo().also { context.getSystemService(ActivityManager::class.java).getMemoryInfo(it) }
        val after = deviceState(context)
        return LocalBenchmark(
            durationMs = durationMs,
            iterations = ITERATIONS,
            cpuCores = Runtime.getRuntime().availableProcessors(),
            availableRamMb = (memory.availMem / (1024 * 1024)).toInt(),
            battery = before.battery,
            temperatureBefore = before.temperatureC,
            temperatureAfter = after.temperatureC,
        )
    }
}
