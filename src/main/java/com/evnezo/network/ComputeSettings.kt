/*
 * Holds compute preferences as an immutable value with defaults and turns the selected load level
 * into a worker-thread count.
 */
package com.evnezo.network

data class ComputeSettings(
    val enabled: Boolean = false,
    val networkMode: NetworkMode = NetworkMode.WIFI_ONLY,
    val chargingOnly: Boolean = false,
    val minBattery: Int = 40,
    val maxTasksPerDay: Int = 50,
    val maxTrafficMbPerDay: Int = 250,
    val thermalPause: Boolean = true,
    val loadLevel: LoadLevel = LoadLevel.LOW,
    val customThreads: Int = 1,
    val websiteChecks: Boolean = true,
    val screenshots: Boolean = true,
    val performanceTests: Boolean = true,
    val scheduledChecks: Boolean = true,
    val manualApkTests: Boolean = false,
    val language: AppLanguage = AppLanguage.AUTO
) {
    /**
     * Core counts below 1 are treated as 1, so every branch returns at least 1; with 8 cores
     * MEDIUM gives 2, HIGH gives 4 (8 × 0.60 truncated), and CUSTOM with 12 gives 8.
     */
    fun workerThreads(availableCores: Int = Runtime.getRuntime().availableProcessors()): Int {
        return when (loadLevel) {
            LoadLevel.LOW -> 1
            LoadLevel.MEDIUM -> minOf(2, availableCores.coerceAtLeast(1))
            LoadLevel.HIGH -> (availableCores.coerceAtLeast(1) * 0.60).toInt().coerceAtLeast(1)
            LoadLevel.CUSTOM -> customThreads.coerceIn(1, availableCores.coerceAtLeast(1))
        }
    }
}
