/*
 * Records one local benchmark run with device state; either temperature may be null.
 */
package com.evnezo.network

data class LocalBenchmark(
    val durationMs: Long,
    val iterations: Int,
    val cpuCores: Int,
    val availableRamMb: Int,
    val battery: Int,
    val temperatureBefore: Float?,
    val temperatureAfter: Float?,
)
