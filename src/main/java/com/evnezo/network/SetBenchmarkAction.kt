/*
 * Forwards a benchmark to the settings store and suspends until that store call returns.
 */
package com.evnezo.network

internal suspend fun setBenchmark(store: SettingsStore, benchmark: LocalBenchmark) { store.setBenchmark(benchmark) }
