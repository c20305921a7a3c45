/*
 * Keeps the app's compute settings, the user session, the last local benchmark and a history
 * cutoff id in one Preferences DataStore file named "settings". Each getter reads a single
 * snapshot with first() and fills missing keys with defaults, so nothing needs to be written
 * before the first read. Each setter writes its fields in one edit transaction. Enum-typed
 * settings are stored by their name and parsed back with valueOf.
 */
package com.evnezo.network

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * Declared once at top level so every SettingsStore uses the same DataStore for this file;
 * DataStore does not allow two active instances on one file.
 */
private val Context.dataStore by preferencesDataStore("settings")

class SettingsStore(private val context: Context) {
    // These key names are what is stored on disk; renaming one makes reads miss the old value and
    // fall back to the default.
    private val enabled = booleanPreferencesKey("enabled")
    private val networkMode = stringPreferencesKey("network_mode")
    private val charging = booleanPreferencesKey("charging")
    private val minimum = intPreferencesKey("minimum")
    private val maxTasks = intPreferencesKey("max_tasks_per_day")
    private val maxTraffic = intPreferencesKey("max_traffic_mb_per_day")
    private val thermal = booleanPreferencesKey("thermal")
    private val load = stringPreferencesKey("load_level")
    private val customThreads = intPreferencesKey("custom_threads")
    private val websiteChecks = booleanPreferencesKey("website_checks")
    private val screenshots = booleanPreferencesKey("screenshots")
    private val performanceTests = booleanPreferencesKey("performance_tests")
    private val scheduledChecks = booleanPreferencesKey("scheduled_checks")
    private val manualApkTests = booleanPreferencesKey("manual_apk_tests")
    private val language = stringPreferencesKey("language")
    private val loggedIn = booleanPreferencesKey("session_logged_in")
    private val admin = booleanPreferencesKey("session_admin")
    private val sessionToken = stringPreferencesKey("session_token")
    private val benchmarkDuration = longPreferencesKey("benchmark_duration")
    private val benchmarkIterations = intPreferencesKey("benchmark_iterations")
    private val benchmarkCores = intPreferencesKey("benchmark_cores")
    private val benchmarkRam = intPreferencesKey("benchmark_ram")
    private val benchmarkBattery = intPreferencesKey("benchmark_battery")
    private val benchmarkBefore = floatPreferencesKey("benchmark_before")
    private val benchmarkAfter = floatPreferencesKey("benchmark_after")
    private val hiddenHistoryBeforeTaskId =
        longPreferencesKey("hidden_history_before_task_id")

    // Builds the settings from one snapshot, so all fields come from the same state; a fresh
    // install gives disabled, WIFI_ONLY, 40, 50, 250 and LOW.
    suspend fun get(): ComputeSettings {
        val p = context.dataStore.data.first()
        // runCatching turns a stored name that no longer matches a constant into null, so the
        // default is used instead of valueOf throwing IllegalArgumentException.
        return ComputeSettings(
            enabled = p[enabled] ?: false,
            networkMode = p[networkMode]?.let { runCatching { NetworkMode.valueOf(it) }.getOrNull() } ?: NetworkMode.WIFI_ONLY,
            chargingOnly = p[charging] ?: false,
            minBattery = p[minimum] ?: 40,
            maxTasksPerDay = p[maxTasks] ?: 50,
            maxTrafficMbPerDay = p[maxTraffic] ?: 250,
            thermalPause = p[thermal] ?: true,
            loadLevel = p[load]?.let { runCatching { LoadLevel.valueOf(it) }.getOrNull() } ?: LoadLevel.LOW,
            customThreads = p[customThreads] ?: 1,
            websiteChecks = p[websiteChecks] ?: true,
            screenshots = p[screenshots] ?: true,
            performanceTests = p[performanceTests] ?: true,
            scheduledChecks = p[scheduledChecks] ?: true,
            manualApkTests = p[manualApkTests] ?: false,
            language = p[language]?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() } ?: AppLanguage.AUTO
        )
    }

    // Every field is overwritten. To change one setting, read with get and pass a modified copy;
    // the read and this write are separate transactions.
    suspend fun set(value: ComputeSettings) {
        context.dataStore.edit {
            it[enabled] = value.enabled
            it[networkMode] = value.networkMode.name
            it[charging] = value.chargingOnly
            it[minimum] = value.minBattery
            it[maxTasks] = value.maxTasksPerDay
            it[maxTraffic] = value.maxTrafficMbPerDay
            it[thermal] = value.thermalPause
            it[load] = value.loadLevel.name
            it[customThreads] = value.customThreads
            it[websiteChecks] = value.websiteChecks
            it[screenshots] = value.screenshots
            it[performanceTests] = value.performanceTests
            it[scheduledChecks] = value.scheduledChecks
            it[manualApkTests] = value.manualApkTests
            it[language] = value.language.name
        }
    }

    // With nothing stored, this gives a logged-out, non-admin session with a null token.
    suspend fun getSession(): UserSession {
        val p = context.dataStore.data.first()
        return UserSession(p[loggedIn] ?: false, p[admin] ?: false, p[sessionToken])
    }

    // loggedIn and admin are always written, even when the token is cleared.
    suspend fun setSession(value: UserSession) {
        context.dataStore.edit {
            it[loggedIn] = value.loggedIn
            it[admin] = value.admin
            // A null token removes the key rather than storing a value, so getSession reads it
            // back as null.
            if (value.token == null) it.remove(sessionToken) else it[sessionToken] = value.token
        }
    }

    // The duration key alone decides whether a benchmark exists. Without it the result is null,
    // even if other benchmark keys are present.
    suspend fun getBenchmark(): LocalBenchmark? {
        val p = context.dataStore.data.first()
        val duration = p[benchmarkDuration] ?: return null
        // The integer fields default to 0 when missing, while the temperatures stay null. For
        // example, a stored duration with no temperatures gives both temperatures as null.
        return LocalBenchmark(
            durationMs = duration,
            iterations = p[benchmarkIterations] ?: 0,
            cpuCores = p[benchmarkCores] ?: 0,
            availableRamMb = p[benchmarkRam] ?: 0,
            battery = p[benchmarkBattery] ?: 0,
            temperatureBefore = p[benchmarkBefore],
            temperatureAfter = p[benchmarkAfter]
        )
    }

    // All benchmark keys are replaced in one transaction, so a reader never sees a mix of two
    // benchmarks.
    suspend fun setBenchmark(value: LocalBenchmark) {
        context.dataStore.edit {
            it[benchmarkDuration] = value.durationMs
            it[benchmarkIterations] = value.iterations
            it[benchmarkCores] = value.cpuCores
            it[benchmarkRam] = value.availableRamMb
            it[benchmarkBattery] = value.battery
            // A null temperature removes the stored one, so no value from an earlier benchmark
            // is returned with this one.
            value.temperatureBefore?.let { v -> it[benchmarkBefore] = v.toFloat() } ?: it.remove(benchmarkBefore)
            value.temperatureAfter?.let { v -> it[benchmarkAfter] = v.toFloat() } ?: it.remove(benchmarkAfter)
        }
    }

    // Returns 0L when the cutoff has never been set.
    suspend fun getHiddenHistoryBeforeTaskId(): Long {
        val p = context.dataStore.data.first()
        return p[hiddenHistoryBeforeTaskId] ?: 0L
    }

    // Overwrites the stored cutoff with the given value; nothing here compares it with the earlier
    // one.
    suspend fun setHiddenHistoryBeforeTaskId(value: Long) {
        context.dataStore.edit { it[hiddenHistoryBeforeTaskId] = value }
    }
}
