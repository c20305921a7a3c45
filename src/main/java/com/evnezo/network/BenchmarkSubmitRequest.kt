/*
 * Carries one benchmark's measured duration, iterations, core count, RAM and battery readings;
 * both temperatures may be null.
 */
package com.evnezo.network

data class BenchmarkSubmitRequest(
    val benchmark_id: Long,
    val device_id: String,
    val duration_ms: Long,
    val iterations: Int,
    val cpu_cores: Int,
    val available_ram_mb: Int,
    val battery_level: Int,
    val temperature_before: Float?,
    val temperature_after: Float?
)
