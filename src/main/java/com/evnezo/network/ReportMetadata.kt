/*
 * Builds the JSON metadata attached to task reports and wraps a report with it under fixed section
 * keys. common gathers build, display, locale, battery, thermal, memory and timing data, reading a
 * fresh device state when none is passed. settingsJson adds the worker settings relevant to the
 * task type. wrap then merges that metadata with task, diagnostics, artifacts and verdict objects
 * into the given report. Hash, elapsed-time and text-masking helpers support both steps.
 */
package com.evnezo.network

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object ReportMetadata {
    const val SCHEMA_VERSION = "2.0"

    fun common(
        context: Context,
        task: NextChunk,
        startedAtMs: Long,
        finishedAtMs: Long,
        settings: ComputeSettings? = null,
        before: DeviceState? = null,
        after: DeviceState? = null
    ): JSONObject {
        val metrics = context.resources.displayMetrics
        // With no before state, a fresh one is read. With no after state, it reuses pre, so each
        // before/after pair then reports the same value.
        val pre = before ?: deviceState(context)
        val post = after ?: pre
        val runtime = Runtime.getRuntime()
        val activityManager = context.getSystemService(ActivityManager::class.java)
        // elapsed_ms is clamped at zero, so a finish time earlier than the start gives 0, not a
        // negative number. The device hash keeps the first 32 hex chars of the 64-char SHA-256.
        return JSONObject()
            .put("task_id", task.id)
            .put("task_type", task.task_type)
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("report_schema_version", SCHEMA_VERSION)
            .put("device_uuid_hash", sha256(DeviceIdentity.uuid(context)).take(32))
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("brand", Build.BRAND)
            .put("product", Build.PRODUCT)
            .put("android_version", Build.VERSION.RELEASE)
            .put("sdk_int", Build.VERSION.SDK_INT)
            .put("screen_width", metrics.widthPixels)
            .put("screen_height", metrics.heightPixels)
            .put("density", metrics.density)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timezone", TimeZone.getDefault().id)
            .put("country_code", Locale.getDefault().country.uppercase(Locale.US))
            .put("network_type", network(post))
            .put("charging", post.charging)
            .put("battery_level_before", pre.battery)
            .put("battery_level_after", post.battery)
            .put("thermal_status_before", pre.thermalStatus ?: JSONObject.NULL)
            .put("thermal_status_after", post.thermalStatus ?: JSONObject.NULL)
            .put("available_ram_mb_before", ramMb(activityManager))
            .put("available_ram_mb_after", ramMb(activityManager))
            .put("java_free_memory_mb", runtime.freeMemory() / 1024 / 1024)
            .put("cpu_cores", Runtime.getRuntime().availableProcessors())
            .put("started_at_ms", startedAtMs)
            .put("finished_at_ms", finishedAtMs)
            .put("elapsed_ms", (finishedAtMs - startedAtMs).coerceAtLeast(0))
            .put("worker_settings_snapshot", settingsJson(settings, task.task_type))
    }

    /**
     * Integer division truncates, so 1,572,863 bytes of available memory gives 1 MB.
     */
    private fun ramMb(manager: ActivityManager): Long {
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        return info.availMem / 1024 / 1024
    }

    /**
     * Puts the sections into the caller's report and returns that same object. The common metadata
     * appears under two keys.
     */
    fun wrap(
        report: JSONObject,
        common: JSONObject,
        task: JSONObject = JSONObject(),
        diagnostics: JSONObject = JSONObject(),
        artifacts: JSONObject = JSONObject(),
        verdict: JSONObject = JSONObject()
    ): JSONObject = report
        .put("schema_version", SCHEMA_VERSION)
        .put("common_report_metadata", common)
        .put("common", common)
        .put("task", task)
        .put("diagnostics", diagnostics)
        .put("artifacts", artifacts)
        .put("verdict_v2", verdict)

    /**
     * Only the stored score is clamped; the grade uses the raw value, so 120 gives score 100 and
     * grade A, and -5 gives 0 and F.
     */
    fun verdict(ok: Boolean, status: String, score: Int, reasons: JSONArray): JSONObject =
        JSONObject()
            .put("overall_ok", ok)
            .put("status", status)
            .put("score", score.coerceIn(0, 100))
            .put("grade", when {
                // The branches are checked from the top, so 75 stops at B and 59 falls through to
                // D.
                score >= 90 -> "A"
                score >= 75 -> "B"
                score >= 60 -> "C"
                score >= 40 -> "D"
                else -> "F"
            })
            .put("failure_reasons", reasons)

    fun sha256(value: String): String = sha256(value.toByteArray(Charsets.UTF_8))

    /**
     * Each byte becomes two lowercase hex digits, giving 64 chars for SHA-256.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * Same hex encoding, giving 32 chars for the 16-byte MD5 digest.
     */
    fun md5(bytes: ByteArray): String = MessageDigest.getInstance("MD5")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * start must come from SystemClock.elapsedRealtime(), since the result is the difference on
     * that clock.
     */
    fun elapsedNow(start: Long): Long = SystemClock.elapsedRealtime() - start

    /**
     * The when has no else, so every ConnectionType needs its own branch here.
     */
    fun network(state: DeviceState): String = when (state.connection) {
        ConnectionType.WIFI -> "wifi"
        ConnectionType.MOBILE -> "mobile"
        ConnectionType.OTHER -> "other"
        ConnectionType.NONE -> "none"
    }

    // Truncates the message and masks credential-like values before it is reported.
    fun sanitize(message: String?): String = (message ?: "")
        .take(1000)
        .replace(Regex("(?i)(authorization|cookie|set-cookie|x-session-token|token|password)=?\\s*[:=]?\\s*(?:Bearer\\s+)?[^\\s;&]+"), "$1=[redacted]")
        .replace(Regex("(?i)(Bearer\\s+)[A-Za-z0-9._~+/-]+"), "$1[redacted]")

    /**
     * With no settings, the snapshot is an empty object.
     */
    private fun settingsJson(settings: ComputeSettings?, taskType: String): JSONObject {
        if (settings == null) return JSONObject()
        // Picks the per-category flag for the task type; for example, REGIONAL_AVAILABILITY_TASK
        // uses scheduledChecks, and an unlisted type counts as allowed.
        val category = when (taskType) {
            "WEBSITE_CHECK_TASK" -> settings.websiteChecks
            "SCHEDULED_MONITORING_TASK", "REGIONAL_AVAILABILITY_TASK" -> settings.scheduledChecks
            "MANUAL_APK_TEST_TASK" -> settings.manualApkTests
            "PERFORMANCE_TEST_TASK" -> settings.performanceTests
            "SCREENSHOT_TEST_TASK" -> settings.screenshots
            else -> true
        }
        return JSONObject()
            .put("wifi_only", settings.networkMode == NetworkMode.WIFI_ONLY)
            .put("charging_only", settings.chargingOnly)
            .put("min_battery", settings.minBattery)
            .put("max_tasks_per_day", settings.maxTasksPerDay)
            .put("max_traffic_mb_per_day", settings.maxTrafficMbPerDay)
            .put("allowed_category", category)
    }
}
