/*
 * Runs a compute-node cycle as periodic WorkManager work, with the network constraint taken from
 * the user's settings. A cycle first checks device conditions and the session. It then registers
 * the device, sends heartbeats and claims one chunk. The chunk must pass a checksum, the
 * intersected task-type allow-list and the user's category switches before it runs, and device
 * conditions are checked again before the result is submitted. runNodeCycle sets
 * AppContextHolder.context and TokenHolder.token before any service call, and heartbeat reads that
 * context. Manual APK chunks are saved and handed to an activity instead of being executed here.
 */
package com.evnezo.network

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

class ComputeWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * Only Error becomes retry. Paused, Idle and Completed cycles all report success, so backoff
     * applies only to errors and the other outcomes simply wait for the next period.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        when (runNodeCycle(applicationContext)) {
            is NodeCycleResult.Error -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        fun schedule(context: Context, settings: ComputeSettings) {
            // Only WIFI_ONLY maps to UNMETERED. Both other modes map to CONNECTED, and
            // safetyReason enforces the finer mobile-data rule at run time.
            val networkType = when (settings.networkMode) {
                NetworkMode.WIFI_ONLY -> NetworkType.UNMETERED
                NetworkMode.MOBILE_DATA_ALLOWED, NetworkMode.ANY_NETWORK -> NetworkType.CONNECTED
            }
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .build()
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequest.Builder(ComputeWorker::class.java, 15, TimeUnit.MINUTES).setConstraints(constraints).build()
            // The UPDATE policy under one fixed name means that calling this again with new
            // settings changes the existing work instead of queuing a second copy.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("safe_compute", ExistingPeriodicWorkPolicy.UPDATE, request)
        }
        /**
         * Uses the same unique name as schedule, so it cancels exactly that work.
         */
        fun stop(context: Context): Operation = WorkManager.getInstance(context).cancelUniqueWork("safe_compute")

        suspend fun runNodeCycle(context: Context): NodeCycleResult = withContext(Dispatchers.Default) {
            // This must be set before heartbeat runs, because heartbeat reads display metrics
            // through AppContextHolder.context.
            AppContextHolder.context = context.applicationContext
            val appContext = context.applicationContext
            val settings = SettingsStore(appContext).get()
            val dev = deviceState(appContext)
            // Checked before any network call, so a paused device sends nothing at all.
            safetyReason(settings, dev)?.let { return@withContext NodeCycleResult.Paused(it) }
            // While a manual APK task is still stored, no new chunk is claimed; each cycle only
            // reopens the test screen.
            if (ManualApkTaskStore.pending(appContext) != null) {
                openManualApkTest(context)
                return@withContext NodeCycleResult.Paused("Manual APK test is waiting for worker report")
            }
            val session = SettingsStore(appContext).getSession()
            // Admin sessions and missing or blank tokens are refused. This returns Error, so
            // doWork asks for a retry.
            if (!session.loggedIn || session.admin || session.token.isNullOrBlank()) return@withContext NodeCycleResult.Error("Sign in with a user account")
            TokenHolder.token = session.token
            return@withContext try {
                val uuid = DeviceIdentity.uuid(appContext)
            // Registration is required before telemetry, config, claim, or task execution.
            ApiClient.service.registerDevice(mapOf("device_uuid" to uuid, "model" to "${Build.MANUFACTURER} ${Build.MODEL}", "android_version" to Build.VERSION.RELEASE, "country_code" to deviceCountry())).let { envelope ->
                if (envelope.data == null) return@withContext NodeCycleResult.Error(envelope.error ?: "Device registration failed")
            }
            // Heartbeat failures are swallowed here. A failure in registration or claim instead
            // reaches the outer catch.
            runCatching { ApiClient.service.heartbeat(heartbeat(dev, settings, "idle")) }
            // Read configurable task categories from the backend and intersect with the app's native allow-list.
            val serverTypes = runCatching { ApiClient.service.appConfig().data?.supported_task_types?.toSet() }.getOrNull()
            // The claim runs after registration and the first heartbeat. A thrown exception
            // becomes Error through the outer catch.
            val envelope = ApiClient.service.claim()
            // An empty claim returns Idle, which doWork reports as success.
            val chunk = envelope.data ?: return@withContext NodeCycleResult.Idle(envelope.error ?: "No task available")
            // The checksum is optional. When it is present, the SHA-256 of input_data must match
            // exactly, or the chunk is failed on the server.
            if (chunk.checksum != null && TaskExecutor.sha256(chunk.input_data) != chunk.checksum) {
                ApiClient.service.fail(mapOf("chunk_id" to chunk.id, "reason" to "Payload checksum mismatch"))
                return@withContext NodeCycleResult.Error("Task payload integrity check failed")
            }
            val localTypes = TaskExecutor.supportedTypes
            // If config could not be fetched, only the local list applies. For example, local {A,
            // B, C} and server {B, D} give {B}.
            val allowedTypes = if (serverTypes == null) localTypes else localTypes.intersect(serverTypes)
            if (chunk.task_type !in allowedTypes) {
                ApiClient.service.fail(mapOf("chunk_id" to chunk.id, "reason" to "Task type is not enabled by the local safety allow-list"))
                return@withContext NodeCycleResult.Error("Server offered unsupported task type")
            }
            // Category rejection returns Paused rather than Error, so this cycle does not trigger
            // a retry.
            categoryBlockReason(chunk.task_type, settings)?.let { reason ->
                ApiClient.service.fail(mapOf("chunk_id" to chunk.id, "reason" to reason))
                return@withContext NodeCycleResult.Paused(reason)
            }
            // Progress 0 is reported before the manual branch as well, so a saved manual chunk is
            // already marked running.
            ApiClient.service.progress(mapOf("chunk_id" to chunk.id, "percent" to 0, "status" to "running"))
            runCatching { ApiClient.service.heartbeat(heartbeat(dev, settings, "running", chunk.id)) }
            // A manual APK chunk is never executed in the worker. Saving it makes the pending
            // check above pause later cycles until the report arrives.
            if (chunk.task_type == "MANUAL_APK_TEST_TASK") {
                ManualApkTaskStore.save(appContext, chunk)
                openManualApkTest(context)
                return@withContext NodeCycleResult.Paused("Manual APK test opened for consent")
            }
            // elapsedRealtime is monotonic, so the duration reported at submit is unaffected by
            // wall-clock changes.
            val started = SystemClock.elapsedRealtime()
            val result = try {
                // Web tasks are checked first. Image and PDF tasks go to MediaProcessor only when
                // their JSON input carries asset_id; everything else runs in TaskExecutor with the
                // configured thread count.
                when {
                    WebTaskExecutor.isWebTask(chunk.task_type) -> WebTaskExecutor.execute(context, chunk, session.token, uuid)
                    chunk.task_type in setOf("IMAGE_RESIZE_TASK", "PDF_PAGE_PROCESS_TASK") &&
                        JSONObject(chunk.input_data).has("asset_id") -> MediaProcessor.process(context, chunk, session.token, uuid)
                    else -> TaskExecutor.execute(chunk.task_type, chunk.input_data, settings.workerThreads())
                }
            } catch (e: Throwable) {
                // Any exception from execution is reported as a chunk failure before returning.
                // This includes a JSON parse error on non-object input in the asset_id check.
                val reason = e.message ?: "Task execution failed"
                ApiClient.service.fail(mapOf("chunk_id" to chunk.id, "reason" to reason))
                return@withContext NodeCycleResult.Error(reason)
            }
            // Device state is sampled again after the run. If conditions changed during execution,
            // the computed result is discarded and the chunk is failed.
            safetyReason(settings, deviceState(appContext))?.let { reason ->
                ApiClient.service.fail(mapOf("chunk_id" to chunk.id, "reason" to reason))
                return@withContext NodeCycleResult.Paused(reason)
            }
            ApiClient.service.progress(mapOf("chunk_id" to chunk.id, "percent" to 100, "status" to "completed"))
            // The duration is in milliseconds and covers only execution and the safety recheck.
            val submitted = ApiClient.service.result(ResultRequest(chunk.id, result, SystemClock.elapsedRealtime() - started))
            runCatching { ApiClient.service.heartbeat(heartbeat(deviceState(appContext), settings, "idle")) }
            // points_awarded is sent back as text, defaulting to "0" when the response lacks it.
            if (submitted.data == null) NodeCycleResult.Error(submitted.error ?: "Result submission failed") else NodeCycleResult.Completed(submitted.data?.get("points_awarded")?.toString() ?: "0")
        } catch (e: Throwable) {
            // This also catches failures inside the fail and progress calls above, falling back to
            // the exception's class name when it has no message.
            NodeCycleResult.Error(e.message ?: e::class.java.simpleName)
        }
        }

        /**
         * Android 10 and later block activity starts from the background, so a notification that
         * opens the test screen is posted as well.
         */
        private fun openManualApkTest(context: Context) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an activity.
            val intent = Intent(context, ManualApkTestActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            val manager = context.getSystemService(NotificationManager::class.java)
            // Creating a channel with an existing id does not add a second channel, so this can
            // run on every call.
            manager.createNotificationChannel(NotificationChannel(NodeForegroundService.CHANNEL, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW))
            // The fixed id 2 means repeated calls replace one notification rather than stacking
            // them.
            manager.notify(2, NotificationCompat.Builder(context, NodeForegroundService.CHANNEL).setSmallIcon(R.drawable.mobilenode_mark)
                .setContentTitle(context.getString(R.string.manual_apk_title)).setContentText(context.getString(R.string.manual_apk_pending))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true).build())
        }

        /**
         * current_task_id is added only when a task is running. A null thermal status is sent as
         * 0.
         */
        private fun heartbeat(d: DeviceState, s: ComputeSettings, status: String, taskId: Long? = null): Map<String, Any> = mutableMapOf<String, Any>(
            "battery_level" to d.battery,
            "is_charging" to d.charging,
            "connection_type" to when (d.connection) {
                ConnectionType.WIFI -> "wifi"
                ConnectionType.MOBILE -> "mobile"
                else -> "none"
            },
            "country_code" to deviceCountry(),
            "status" to status,
            "temperature" to (d.thermalStatus ?: 0),
            "screen_width" to AppContextHolder.context.resources.displayMetrics.widthPixels,
            "screen_height" to AppContextHolder.context.resources.displayMetrics.heightPixels,
            "settings" to mapOf("wifi_only" to (s.networkMode == NetworkMode.WIFI_ONLY), "charging_only" to s.chargingOnly, "min_battery" to s.minBattery, "max_tasks_per_day" to s.maxTasksPerDay, "max_traffic_mb_per_day" to s.maxTrafficMbPerDay, "paused" to !s.enabled),
            "allowed_categories" to mapOf("website_checks" to s.websiteChecks, "screenshots" to s.screenshots, "performance_tests" to s.performanceTests, "scheduled_checks" to s.scheduledChecks, "manual_apk_tests" to s.manualApkTests)
        ).apply { taskId?.let { this["current_task_id"] = it } }

        /**
         * Task types not listed here have no category switch and always pass.
         */
        private fun categoryBlockReason(type: String, settings: ComputeSettings): String? = when (type) {
            "WEBSITE_CHECK_TASK" -> if (!settings.websiteChecks) "Task category disabled: website checks" else null
            "SCREENSHOT_TEST_TASK" -> if (!settings.screenshots) "Task category disabled: screenshots" else null
            "PERFORMANCE_TEST_TASK" -> if (!settings.performanceTests) "Task category disabled: performance tests" else null
            "SCHEDULED_MONITORING_TASK", "REGIONAL_AVAILABILITY_TASK" -> if (!settings.scheduledChecks) "Task category disabled: scheduled checks" else null
            "MANUAL_APK_TEST_TASK" -> if (!settings.manualApkTests) "Task category disabled: manual APK tests" else null
            else -> null
        }

        /**
         * The first matching branch wins. For example, a stopped node that is also offline reports
         * "Node is stopped".
         */
        private fun safetyReason(settings: ComputeSettings, d: DeviceState): String? = when {
            !settings.enabled -> "Node is stopped"
            !d.connected -> "No network connection"
            settings.networkMode == NetworkMode.WIFI_ONLY && !d.wifi -> "Waiting for Wi-Fi"
            // ANY_NETWORK needs only the connected check above. MOBILE_DATA_ALLOWED additionally
            // requires a Wi-Fi or mobile connection type.
            settings.networkMode == NetworkMode.MOBILE_DATA_ALLOWED && d.connection !in setOf(ConnectionType.WIFI, ConnectionType.MOBILE) -> "Waiting for Wi-Fi or mobile data"
            settings.chargingOnly && !d.charging -> "Waiting for charging"
            // With minBattery 15 and battery 14, this yields "Battery is below 15%". A battery
            // level equal to the minimum passes.
            d.battery < settings.minBattery -> "Battery is below ${settings.minBattery}%"
            // A null thermal status counts as 0, so it never triggers the pause at threshold 3.
            settings.thermalPause && (d.thermalStatus ?: 0) >= 3 -> "Paused: high temperature"
            else -> null
        }

        /**
         * The region must be exactly two letters after uppercasing, so "us" becomes "US", while a
         * numeric region such as "419" falls back to an empty string.
         */
        private fun deviceCountry(): String = Locale.getDefault().country.uppercase(Locale.US).takeIf { it.matches(Regex("^[A-Z]{2}$")) } ?: ""
    }
}
