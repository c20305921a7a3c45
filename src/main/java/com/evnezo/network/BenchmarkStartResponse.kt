/*
 * Holds a benchmark id together with the BenchmarkTask that gives its type and iteration count.
 */
package com.evnezo.network

data class BenchmarkStartResponse(
    val benchmark_id: Long,
    val benchmark_task: BenchmarkTask
)
