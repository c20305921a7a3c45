package com.evnezo.network

/**
 * The server's record of a submitted benchmark.
 */
data class BenchmarkResult(val benchmark_id: Long, val score: Double?)
