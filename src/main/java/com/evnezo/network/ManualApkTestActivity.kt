/*
 * Runs one manual APK test task taken from a pending store. The worker downloads the customer's
 * APK and its SHA-256 is checked. The worker then opens the system installer, launches the app,
 * fills in a checklist and sends a JSON report, or rejects the task or blocks the customer
 * instead. The Compose screen keeps the worker's answers in remembered state, while the activity's
 * private fields hold what the actions learn, such as the downloaded file, its hashes and the
 * install and launch timestamps. The intended order is download and analyze, then install and
 * open, then submit, because the submit button needs a computed hash and the report reads the
 * fields the earlier steps filled in. Each network action runs on the IO dispatcher, and a
 * successful submit, reject or block clears the pending task.
 */
package com.evnezo.network

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The fields below are plain activity properties that the actions fill and submitReport reads;
 * none is written to the saved instance state bundle.
 */
class ManualApkTestActivity : ComponentActivity() {
    /**
     * Set only after the download's hash check passes, so a non-null file has matched any expected
     * SHA-256.
     */
    private var apkFile: File? = null
    // State, so the screen shows the package once the analysis has read it.
    private var archiveInfo: PackageInfo? by mutableStateOf(null)
    /**
     * Lowercase hex digests of the downloaded file; they stay empty until downloadAndAnalyze
     * finishes, and an empty apkSha256 keeps the submit button disabled.
     */
    private var apkSha256 = ""
    private var apkMd5 = ""
    /**
     * Whether PackageManager found the archive's package on the device; recomputed at submit time.
     */
    private var installed = false
    /**
     * Wall-clock millis; zero means the installer was never opened, which submitReport reports as
     * worker_cancelled when the install is not confirmed.
     */
    private var installStartedAt = 0L
    /**
     * Set at submit time, so install_duration_ms spans from opening the installer to sending the
     * report.
     */
    private var installCompletedAt = 0L
    /**
     * launchError keeps the last failure text even after a later launch succeeds.
     */
    private var launchAttempted = false
    private var launchSuccess = false
    private var launchError = ""
    /**
     * Launch times use elapsedRealtime, a monotonic clock, so only their difference goes into the
     * report, never the raw values.
     */
    private var launchStartedAt = 0L
    private var launchCompletedAt = 0L
    /**
     * The application context is handed to AppContextHolder before the content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); AppContextHolder.setContext(applicationContext); setContent { MobileNodeTheme { ManualApkTestContent(this)() } } }

    @Composable
    fun ManualApkScreen() {
        // The pending task is read once and kept through remember; when none is pending, chunk is
        // null and every task action stays disabled.
        val scope = rememberCoroutineScope(); val chunk = remember { ManualApkTaskStore.pending(applicationContext) }; val status = remember { mutableStateOf(getString(R.string.manual_apk_pending)) }; val notes = remember { mutableStateOf("") }; val busy = remember { mutableStateOf(false) }
        // The defaults describe a clean run: the result is works_ok and the rating is 5.
        val workerConfirmedInstalled = remember { mutableStateOf(false) }; val workerConfirmedOpened = remember { mutableStateOf(false) }; val workerObservedCrash = remember { mutableStateOf(false) }; val workerIssue = remember { mutableStateOf("") }; val workerSelectedResult = remember { mutableStateOf("works_ok") }; val workerRating = remember { mutableStateOf(5f) }; val proofScreenshotAssetId = remember { mutableStateOf("") }
        // Malformed or missing input_data becomes an empty JSONObject, so every optString below
        // falls back to its default. The reward is formatted with Locale.US and four decimals, so
        // 0.5 shows as 0.5000 whatever the device locale.
        val input = remember { chunk?.input_data?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject() }; val info = archiveInfo; val packageName = info?.packageName ?: "-"; val reward = chunk?.reward_credits?.let { String.format(Locale.US, "%.4f", it) } ?: "0"
        // A cancelled picker gives a null uri and nothing happens. Otherwise the returned asset id
        // is kept, and submitReport requires it when installation is confirmed.
        val screenshotLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null && chunk != null) scope.launch { busy.value = true; try { proofScreenshotAssetId.value = uploadProofScreenshot(chunk, uri); status.value = getString(R.string.manual_apk_screenshot_uploaded) } catch (e: Exception) { status.value = e.message ?: e.javaClass.simpleName } finally { busy.value = false } } }
        // The package, version and permission lines appear only after analysis has filled
        // archiveInfo.
        Surface(Modifier.fillMaxSize(), color = mnBg) { Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text(getString(R.string.manual_apk_title), style=MaterialTheme.typography.headlineMedium); Text(input.optString("app_name", "APK"), style=MaterialTheme.typography.titleLarge); Text("Customer: ${input.optString("customer_name","-")}"); Text(getString(R.string.manual_apk_reward, reward)); Text(getString(R.string.manual_apk_sha, input.optString("apk_sha256","-"))); Text("Risk: high · manual consent required"); Divider(); Text(input.optString("test_instructions",""), style=MaterialTheme.typography.bodyLarge); Text(status.value, color=MaterialTheme.colorScheme.primary); if (info != null) { Text(getString(R.string.manual_apk_package, packageName)); Text(getString(R.string.manual_apk_version, versionName(info))); Text("Permissions: ${info.requestedPermissions?.joinToString() ?: "-"}") }
            Row(Modifier.fillMaxWidth(), verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.spacedBy(8.dp)) { Checkbox(workerConfirmedInstalled.value,{workerConfirmedInstalled.value=it}); Text(getString(R.string.manual_apk_confirm_installed), Modifier.padding(top=12.dp)) }
            Row(Modifier.fillMaxWidth(), verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.spacedBy(8.dp)) { Checkbox(workerConfirmedOpened.value,{workerConfirmedOpened.value=it}); Text(getString(R.string.manual_apk_confirm_opened), Modifier.padding(top=12.dp)) }
            Row(Modifier.fillMaxWidth(), verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.spacedBy(8.dp)) { Checkbox(workerObservedCrash.value,{workerObservedCrash.value=it}); Text(getString(R.string.manual_apk_crash_observed), Modifier.padding(top=12.dp)) }
            Text(getString(R.string.manual_apk_selected_result), style=MaterialTheme.typography.titleSmall)
            // Each option string is both the label and the value sent as worker_selected_result;
            // any choice other than works_ok is added to the report's issues.
            listOf("works_ok","installed_but_does_not_open","crashes","visual_bug","login_required","suspicious_app","cannot_test").forEach { option -> Row(Modifier.fillMaxWidth(), verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.spacedBy(8.dp)) { RadioButton(workerSelectedResult.value==option,{workerSelectedResult.value=option}); Text(option, Modifier.padding(top=12.dp)) } }
            // take caps the text, so a longer paste is cut to its first 1000 characters.
            OutlinedTextField(workerIssue.value,{workerIssue.value=it.take(1000)}, Modifier.fillMaxWidth(), label={Text(getString(R.string.manual_apk_issue))}, minLines=2)
            // With a range of 1 to 5 and three steps, the slider snaps to five positions: 1, 2, 3,
            // 4 and 5.
            Text(getString(R.string.manual_apk_worker_rating, workerRating.value.toInt())); Slider(workerRating.value,{workerRating.value=it.coerceIn(1f,5f)}, valueRange=1f..5f, steps=3)
            OutlinedButton({screenshotLauncher.launch("image/*")}, Modifier.fillMaxWidth(), enabled = !busy.value && chunk != null) { Text(if (proofScreenshotAssetId.value.isBlank()) getString(R.string.manual_apk_screenshot_required) else getString(R.string.manual_apk_screenshot_uploaded)) }
            OutlinedTextField(notes.value, {notes.value = it.take(4000)}, Modifier.fillMaxWidth(), label={Text(getString(R.string.manual_apk_notes))}, minLines=4)
            // Each task action sets busy before the call and clears it in finally, so the buttons
            // come back after a failure; the exception message, or its class name when there is
            // none, becomes the status line.
            Button({scope.launch{ val task = chunk ?: return@launch; busy.value = true; try { status.value = downloadAndAnalyze(task, input) } catch (e: Exception) { status.value = e.message ?: e.javaClass.simpleName } finally { busy.value = false } }}, Modifier.fillMaxWidth(), enabled=!busy.value && chunk != null) { Text(getString(R.string.manual_apk_download_analyze)) }
            Button({status.value = openInstaller()}, Modifier.fillMaxWidth(), enabled=!busy.value && apkFile != null) { Text(getString(R.string.manual_apk_open_installer)) }
            // "-" is the packageName placeholder before analysis, which keeps this button
            // disabled.
            Button({status.value = openInstalled(packageName)}, Modifier.fillMaxWidth(), enabled=!busy.value && packageName != "-") { Text(getString(R.string.manual_apk_open_installed)) }
            // Submission also needs a computed APK hash, so it stays unavailable until download
            // and analysis succeed.
            Button({scope.launch{ val task = chunk ?: return@launch; busy.value = true; try { status.value = submitReport(task, input, notes.value, workerConfirmedInstalled.value, workerConfirmedOpened.value, workerObservedCrash.value, workerIssue.value, workerSelectedResult.value, workerRating.value.toInt(), proofScreenshotAssetId.value) } catch (e: Exception) { status.value = e.message ?: e.javaClass.simpleName } finally { busy.value = false } }}, Modifier.fillMaxWidth(), enabled=!busy.value && chunk != null && apkSha256.isNotBlank()) { Text(getString(R.string.manual_apk_submit)) }
            OutlinedButton({scope.launch{ val task = chunk ?: return@launch; busy.value = true; try { status.value = rejectTask(task, notes.value) } catch (e: Exception) { status.value = e.message ?: e.javaClass.simpleName } finally { busy.value = false } }}, Modifier.fillMaxWidth(), enabled=!busy.value && chunk != null) { Text(getString(R.string.task_reject)) }
            // Blocking sends the same notes text that rejecting would.
            OutlinedButton({scope.launch{ val task = chunk ?: return@launch; busy.value = true; try { status.value = blockCustomer(task, notes.value) } catch (e: Exception) { status.value = e.message ?: e.javaClass.simpleName } finally { busy.value = false } }}, Modifier.fillMaxWidth(), enabled=!busy.value && chunk != null) { Text(getString(R.string.task_block_customer)) }
        } }
    }

    /**
     * Downloads the task's APK into the cache, hashes it, compares it with the expected hash and
     * parses it as a package archive, reporting progress at 20 and 45 percent.
     */
    private suspend fun downloadAndAnalyze(chunk: NextChunk, input: JSONObject): String = withContext(Dispatchers.IO) {
        // Without a session token the call fails before any request is made.
        val token = SettingsStore(applicationContext).getSession().token ?: error("Sign in required"); TokenHolder.setToken(token)
        // asset_id is preferred and apk_asset_id is the fallback; a blank result fails here.
        val assetId = input.optString("asset_id", input.optString("apk_asset_id")); require(assetId.isNotBlank()) { "APK asset is missing" }
        // A base URL ending in api/ loses that suffix before api.php is appended, and the asset id
        // is URL-encoded.
        val url = BuildConfig.API_BASE_URL.removeSuffix("api/") + "api.php?action=app-asset-download&chunk_id=${chunk.id}&asset_id=${Uri.encode(assetId)}"
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").header("X-Session-Token", token).header("X-Device-UUID", DeviceIdentity.uuid(applicationContext)).build()
        // There is one file per chunk id, overwritten if the same task is downloaded again.
        val dir = File(cacheDir, "manual-apk").apply { mkdirs() }; val file = File(dir, "chunk-${chunk.id}.apk")
        ApiClient.service.progress(mapOf("chunk_id" to chunk.id, "percent" to 20, "status" to "download_apk"))
        // A non-2xx status or a missing body throws; otherwise the response stream is copied into
        // the cache file.
        OkHttpClient().newCall(request).execute().use { response -> if (!response.isSuccessful) error("APK download failed: HTTP ${response.code}"); file.outputStream().use { output -> val stream = response.body?.byteStream() ?: error("Empty APK response"); stream.copyTo(output) } }
        // MD5 is computed over the whole file read into memory, while SHA-256 streams it in 64 KiB
        // blocks.
        apkSha256 = sha256(file); apkMd5 = ReportMetadata.md5(file.readBytes())
        val expectedHash = input.optString("apk_sha256")
        // A blank expected hash skips the check. Otherwise the comparison ignores case, so an
        // uppercase expected hash matches the lowercase digest. On a mismatch apkFile is not
        // assigned.
        require(expectedHash.isBlank() || expectedHash.equals(apkSha256, true)) { "APK SHA-256 mismatch" }
        // installed here reflects whether a package with the archive's name is already on the
        // device before any install.
        apkFile = file; archiveInfo = archiveInfo(file); installed = archiveInfo?.packageName?.let(::isInstalled) ?: false
        ApiClient.service.progress(mapOf("chunk_id" to chunk.id, "percent" to 45, "status" to "apk_analyzed"))
        "APK analyzed. ${archiveInfo?.packageName ?: "Package not detected"}"
    }

    /**
     * Returns a status line instead of throwing.
     */
    private fun openInstaller(): String {
        val file = apkFile ?: return "Download APK first"
        // Without permission to install unknown apps, the settings page for this app opens instead
        // of the installer. installStartedAt stays unchanged, so the worker taps again after
        // granting it.
        if (!packageManager.canRequestPackageInstalls()) { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))); return getString(R.string.manual_apk_unknown_sources) }
        // The timestamp is taken before the installer is shown; this activity does not observe
        // when the installation itself finishes.
        installStartedAt = System.currentTimeMillis()
        // FileProvider turns the cache file into a content URI, which the installer reads through
        // the granted read permission.
        val uri = FileProvider.getUriForFile(this, "example.worker.fileprovider", file)
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return "Android installer opened"
    }

    /**
     * Records a launch attempt even when no launch intent exists, so the report can list
     * launch_failed.
     */
    private fun openInstalled(packageName: String): String {
        launchAttempted = true
        launchStartedAt = SystemClock.elapsedRealtime()
        // Null when the package is not installed or has no launcher activity.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            launchError = "Launch intent is not available"
            return "Launch intent is not available"
        }
        // Success means only that startActivity did not throw; whether the app really opened comes
        // from the worker's checkbox.
        return runCatching {
            startActivity(intent)
            launchSuccess = true
            launchCompletedAt = SystemClock.elapsedRealtime()
            "App opened"
        }.getOrElse { error ->
            launchSuccess = false
            // The error text passes through ReportMetadata.sanitize before it is kept for the
            // report.
            launchError = ReportMetadata.sanitize(error.message ?: error.javaClass.simpleName)
            launchCompletedAt = SystemClock.elapsedRealtime()
            launchError
        }
    }

    /**
     * Copies the chosen image into the cache and uploads it as multipart form data, returning the
     * asset id from the response's data object.
     */
    private suspend fun uploadProofScreenshot(chunk: NextChunk, uri: Uri): String = withContext(Dispatchers.IO) {
        val token = SettingsStore(applicationContext).getSession().token ?: error("Sign in required")
        // Only PNG, JPEG and WebP types are kept; any other or unknown type is sent as image/jpeg
        // with a jpg extension.
        val mime = contentResolver.getType(uri)?.takeIf { it in setOf("image/png", "image/jpeg", "image/webp") } ?: "image/jpeg"
        val extension = when (mime) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }
        val file = File(cacheDir, "manual-apk-proof-${chunk.id}.$extension")
        // A null stream from the resolver throws before any upload.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { output -> input.copyTo(output) } } ?: error("Unable to read screenshot")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("chunk_id", chunk.id.toString()).addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType())).build()
        val request = Request.Builder().url(BuildConfig.API_BASE_URL.removeSuffix("api/") + "api.php?action=app-screenshot-upload").header("Authorization", "Bearer $token").header("X-Session-Token", token).header("X-Device-UUID", DeviceIdentity.uuid(applicationContext)).post(body).build()
        // The body is read before the status check; a successful response without data.asset_id
        // throws a JSONException.
        OkHttpClient().newCall(request).execute().use { response -> val text = response.body?.string().orEmpty(); if (!response.isSuccessful) error("Screenshot upload failed: HTTP ${response.code}"); JSONObject(text).getJSONObject("data").getString("asset_id") }
    }

    /**
     * Builds the report from the checklist, the fields the earlier steps filled and fresh
     * PackageManager queries. It wraps the report with common metadata and a verdict, sends it,
     * then clears the pending task.
     */
    private suspend fun submitReport(chunk: NextChunk, input: JSONObject, notes: String, workerConfirmedInstalled: Boolean, workerConfirmedOpened: Boolean, workerObservedCrash: Boolean, workerIssue: String, workerSelectedResult: String, workerRating: Int, proofScreenshotAssetId: String): String = withContext(Dispatchers.IO) {
        // Device state is captured before and after building the report, for the metadata.
        val startedAt = System.currentTimeMillis(); val deviceStateBefore = deviceState(applicationContext)
        // Claiming installation requires an uploaded proof screenshot.
        if (workerConfirmedInstalled && proofScreenshotAssetId.isBlank()) error(getString(R.string.manual_apk_screenshot_required))
        // Installation is checked again now; either Android detecting the package or the worker's
        // checkbox counts as installed.
        val info = archiveInfo; val packageName = info?.packageName.orEmpty(); installed = packageName.isNotBlank() && isInstalled(packageName); installCompletedAt = System.currentTimeMillis(); val confirmedInstalled = installed || workerConfirmedInstalled; val status = if (confirmedInstalled) "tested" else "install_failed"
        // Cases are tried in order, so a hash mismatch outranks a confirmed install, and
        // worker_cancelled applies only when the installer was never opened.
        val installResult = when {
            input.optString("apk_sha256").isNotBlank() && !input.optString("apk_sha256").equals(apkSha256, true) -> "apk_hash_mismatch"
            confirmedInstalled -> "installed"
            installStartedAt == 0L -> "worker_cancelled"
            else -> "install_failed"
        }
        // Diagnostics are computed once, and their values are copied into the flat result below.
        val diagnostics = apkDiagnostics(info, apkFile, input)
        // The launch screenshot and screen recording slots are JSON null here.
        val evidence = JSONObject().put("proof_screenshot_asset_id", proofScreenshotAssetId.ifBlank { JSONObject.NULL }).put("launch_screenshot_asset_id", JSONObject.NULL).put("screen_recording_asset_id", JSONObject.NULL)
        val result = JSONObject()
            .put("manual_consent", true).put("status", status).put("apk_file_size_bytes", apkFile?.length() ?: 0L).put("apk_sha256", apkSha256).put("apk_md5", apkMd5).put("expected_apk_sha256", input.optString("apk_sha256")).put("package_name", packageName).put("version_name", info?.let(::versionName) ?: "").put("version_code", info?.let(::versionCode) ?: "").put("app_label", info?.let(::appLabel) ?: "").put("min_sdk_version", minSdk(info)).put("target_sdk_version", info?.applicationInfo?.targetSdkVersion ?: JSONObject.NULL).put("compile_sdk", compileSdk(info)).put("requested_permissions", JSONArray(info?.requestedPermissions?.toList().orEmpty()))
            .put("dangerous_permissions_count", diagnostics.optJSONArray("dangerous_permissions_list")?.length() ?: 0).put("dangerous_permissions_list", diagnostics.optJSONArray("dangerous_permissions_list") ?: JSONArray()).put("uses_features", diagnostics.optJSONArray("uses_features") ?: JSONArray()).put("activities_count", diagnostics.optInt("activities_count", 0)).put("services_count", diagnostics.optInt("services_count", 0)).put("receivers_count", diagnostics.optInt("receivers_count", 0)).put("providers_count", diagnostics.optInt("providers_count", 0)).put("main_activity", diagnostics.optString("main_activity", "")).put("native_libraries_abi", diagnostics.optJSONArray("native_libraries_abi") ?: JSONArray()).put("signing_certificate_sha256", diagnostics.optString("signing_certificate_sha256", "")).put("is_debuggable", diagnostics.optBoolean("is_debuggable", false)).put("allow_backup", diagnostics.optBoolean("allow_backup", false)).put("supports_rtl", diagnostics.optBoolean("supports_rtl", false)).put("icon_available", diagnostics.optBoolean("icon_available", false)).put("apk_analysis_errors", diagnostics.optJSONArray("apk_analysis_errors") ?: JSONArray())
            .put("installed", confirmedInstalled).put("installed_detected_by_android", installed).put("worker_confirmed_installed", workerConfirmedInstalled).put("install_result", installResult).put("installed_package_version_name", installedInfo(packageName)?.let(::versionName) ?: "").put("installed_package_version_code", installedInfo(packageName)?.let(::versionCode) ?: "").put("proof_screenshot_asset_id", proofScreenshotAssetId.ifBlank { JSONObject.NULL }).put("launch_intent_available", packageName.isNotBlank() && packageManager.getLaunchIntentForPackage(packageName) != null).put("install_started_at", installStartedAt.takeIf { it > 0 } ?: JSONObject.NULL).put("install_completed_at", installCompletedAt.takeIf { it > 0 } ?: JSONObject.NULL).put("install_duration_ms", if (installStartedAt > 0L && installCompletedAt >= installStartedAt) installCompletedAt - installStartedAt else 0L)
            .put("launch_attempted", launchAttempted).put("launch_success", launchSuccess || workerConfirmedOpened).put("launch_duration_ms", if (launchCompletedAt > launchStartedAt) launchCompletedAt - launchStartedAt else 0L).put("launch_error_message", launchError).put("app_opened_detected", workerConfirmedOpened).put("foreground_package_after_launch", JSONObject.NULL).put("launch_screenshot_asset_id", JSONObject.NULL).put("worker_notes", notes).put("worker_issue_description", workerIssue).put("worker_observed_crash", workerObservedCrash).put("system_crash_detected_if_available", false).put("no_private_logcat_access", true).put("worker_rating_for_task", workerRating.coerceIn(1, 5)).put("worker_selected_result", workerSelectedResult)
            .put("screen_recording_asset_id", JSONObject.NULL).put("screen_recording_duration_seconds", 0).put("screen_recording_file_size", 0).put("screen_recording_requires_mediaprojection_consent", true).put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}").put("android_version", Build.VERSION.RELEASE).put("installer_mode", "android_system_package_installer").put("timestamp_ms", System.currentTimeMillis())
        // Each problem adds one entry. For example, no install plus a selected result of crashes
        // with the crash box ticked gives install_failed, worker_observed_crash and crashes.
        // launch_failed needs an attempted launch that neither succeeded nor was confirmed by the
        // worker.
        val issues = JSONArray().apply { if (!confirmedInstalled) put("install_failed"); if (workerObservedCrash) put("worker_observed_crash"); if (!launchSuccess && !workerConfirmedOpened && launchAttempted) put("launch_failed"); if (workerSelectedResult != "works_ok") put(workerSelectedResult) }
        val dangerousCount = diagnostics.optJSONArray("dangerous_permissions_list")?.length() ?: 0
        // Each issue costs 20 points and each dangerous permission 2, counting at most ten
        // permissions. For example, 2 issues and 12 dangerous permissions give 100 - 40 - 20 = 40,
        // while six issues reach the floor of 0.
        val score = (100 - issues.length() * 20 - dangerousCount.coerceAtMost(10) * 2).coerceIn(0, 100)
        val finishedAt = System.currentTimeMillis()
        // Settings that fail to load are passed on as null.
        val settings = runCatching { SettingsStore(applicationContext).get() }.getOrNull()
        val metadata = ReportMetadata.common(applicationContext, chunk, startedAt, finishedAt, settings, deviceStateBefore, deviceState(applicationContext))
        // The verdict passes only with no issues. The result object is serialized after wrap has
        // been called with it.
        ReportMetadata.wrap(result, metadata, JSONObject().put("app_name", input.optString("app_name")).put("customer_name", input.optString("customer_name")), diagnostics, evidence, ReportMetadata.verdict(issues.length() == 0, if (issues.length() == 0) "pass" else "issue", score, issues)); ApiClient.service.result(ResultRequest(chunk.id, result.toString(), 0L))
        // Reached only if sending did not throw, so a failed send leaves the task pending for
        // another try.
        ManualApkTaskStore.clear(applicationContext); getString(R.string.manual_apk_report_sent)
    }

    /**
     * The task is cleared only after the reject call returns.
     */
    private suspend fun rejectTask(chunk: NextChunk, notes: String): String = withContext(Dispatchers.IO) { ManualApkTestRejectTask(notes, chunk, this@ManualApkTestActivity)(); ManualApkTaskStore.clear(applicationContext); getString(R.string.manual_apk_rejected) }
    /**
     * Blocking the customer also removes the pending task, without a separate reject.
     */
    private suspend fun blockCustomer(chunk: NextChunk, notes: String): String = withContext(Dispatchers.IO) { ApiClient.service.blockClient(mapOf("chunk_id" to chunk.id, "notes" to notes)); ManualApkTaskStore.clear(applicationContext); getString(R.string.manual_apk_blocked) }

    /**
     * Parses the downloaded file without installing it, asking for components, permissions,
     * configurations and signing data. Signing certificates are requested from API 28 and older
     * signatures before that. Pointing sourceDir and publicSourceDir at the file lets label and
     * resource lookups read from the archive. Returns null when the file cannot be parsed.
     */
    private fun archiveInfo(file: File): PackageInfo? { val flags = PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS or PackageManager.GET_PROVIDERS or PackageManager.GET_PERMISSIONS or PackageManager.GET_CONFIGURATIONS or (if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES); val info = if (Build.VERSION.SDK_INT >= 33) packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(flags.toLong())) else @Suppress("DEPRECATION") packageManager.getPackageArchiveInfo(file.absolutePath, flags); info?.applicationInfo?.sourceDir = file.absolutePath; info?.applicationInfo?.publicSourceDir = file.absolutePath; return info }
    /**
     * Any failure, including a null applicationInfo, gives an empty label.
     */
    private fun appLabel(info: PackageInfo): String = runCatching { packageManager.getApplicationLabel(info.applicationInfo!!).toString() }.getOrDefault("")
    /**
     * From API 28 the long version code is used, which also carries the major version bits.
     */
    private fun versionName(info: PackageInfo): String = info.versionName ?: ""; private fun versionCode(info: PackageInfo): String = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toString() else @Suppress("DEPRECATION") info.versionCode.toString()
    /**
     * getPackageInfo throws for an absent package, which maps to false or null here; a blank name
     * skips the query.
     */
    private fun isInstalled(packageName: String): Boolean = runCatching { packageManager.getPackageInfo(packageName, 0); true }.getOrDefault(false); private fun installedInfo(packageName: String): PackageInfo? = packageName.takeIf { it.isNotBlank() }?.let { runCatching { packageManager.getPackageInfo(it, 0) }.getOrNull() }
    /**
     * compileSdkVersion exists only from API 31, so older devices report JSON null.
     */
    private fun minSdk(info: PackageInfo?): Any = info?.applicationInfo?.minSdkVersion ?: JSONObject.NULL; private fun compileSdk(info: PackageInfo?): Any = if (Build.VERSION.SDK_INT >= 31) info?.applicationInfo?.compileSdkVersion ?: JSONObject.NULL else JSONObject.NULL

    /**
     * Collects static facts about the archive; per-permission lookup failures go into
     * apk_analysis_errors instead of stopping the analysis.
     */
    private fun apkDiagnostics(info: PackageInfo?, file: File?, input: JSONObject): JSONObject {
        val errors = JSONArray(); val dangerous = JSONArray(); val features = JSONArray(); val abis = JSONArray(); val packageApp = info?.applicationInfo
        // A permission counts as dangerous by its base protection level. getPermissionInfo fails
        // for permissions this device does not define, and those are recorded as
        // permission_info_unavailable entries.
        info?.requestedPermissions?.forEach { permission -> runCatching { val item = packageManager.getPermissionInfo(permission, 0); val dangerousPermission = if (Build.VERSION.SDK_INT >= 28) item.protection == PermissionInfo.PROTECTION_DANGEROUS else { @Suppress("DEPRECATION") item.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_DANGEROUS }; if (dangerousPermission) dangerous.put(permission) }.onFailure { errors.put("permission_info_unavailable:$permission") } }
        // Features without a name, such as an OpenGL ES version requirement, fall back to
        // toString.
        info?.reqFeatures?.forEach { feature -> features.put(feature.name ?: feature.toString()) }
        // Native ABIs come from entry paths shaped lib/abi/file. For example,
        // lib/arm64-v8a/libx.so splits into three parts and yields arm64-v8a. The sorted set
        // removes duplicates, and a zip that cannot be read leaves the list empty without an error
        // entry.
        file?.let { apk -> runCatching { ZipFile(apk).use { zip -> zip.entries().asSequence().map { it.name.split('/') }.filter { it.size > 2 && it[0] == "lib" }.map { it[1] }.toSortedSet().forEach { abi -> abis.put(abi) } } } }
        val signatureHash = signingSha256(info)
        // main_activity and launch_intent_available query installed packages, so they are empty or
        // false when the package is not on the device.
        return JSONObject()
            .put("apk_file_size_bytes", file?.length() ?: 0L).put("apk_sha256", apkSha256).put("apk_md5", apkMd5).put("package_name", info?.packageName ?: "").put("app_label", info?.let(::appLabel) ?: input.optString("app_name")).put("version_name", info?.let(::versionName) ?: "").put("version_code", info?.let(::versionCode) ?: "").put("min_sdk_version", minSdk(info)).put("target_sdk_version", packageApp?.targetSdkVersion ?: JSONObject.NULL).put("compile_sdk", compileSdk(info)).put("requested_permissions", JSONArray(info?.requestedPermissions?.toList().orEmpty())).put("dangerous_permissions_count", dangerous.length()).put("dangerous_permissions_list", dangerous).put("uses_features", features).put("activities_count", info?.activities?.size ?: 0).put("services_count", info?.services?.size ?: 0).put("receivers_count", info?.receivers?.size ?: 0).put("providers_count", info?.providers?.size ?: 0).put("main_activity", packageManager.getLaunchIntentForPackage(info?.packageName ?: "")?.component?.className ?: "").put("launch_intent_available", info?.packageName?.let { packageManager.getLaunchIntentForPackage(it) != null } ?: false).put("native_libraries_abi", abis).put("signing_certificate_sha256", signatureHash).put("is_debuggable", packageApp?.let { it.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } ?: false).put("allow_backup", packageApp?.let { it.flags and ApplicationInfo.FLAG_ALLOW_BACKUP != 0 } ?: false).put("supports_rtl", packageApp?.let { it.flags and ApplicationInfo.FLAG_SUPPORTS_RTL != 0 } ?: false).put("icon_available", (packageApp?.icon ?: 0) != 0).put("apk_analysis_errors", errors)
    }

    /**
     * Hashes only the first signer's certificate bytes; no signer, or any failure, gives an empty
     * string.
     */
    private fun signingSha256(info: PackageInfo?): String = runCatching {
        val bytes = if (Build.VERSION.SDK_INT >= 28) info?.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray() else @Suppress("DEPRECATION") info?.signatures?.firstOrNull()?.toByteArray(); bytes?.let { raw -> ReportMetadata.sha256(raw) }.orEmpty()
    }.getOrDefault("")

    /**
     * Streams the file in 64 KiB blocks and returns lowercase hex, two digits per byte, so 32
     * digest bytes become 64 characters. read returns -1 at end of file, which ends the loop.
     */
    private fun sha256(file: File): String { val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read <= 0) break; digest.update(buffer, 0, read) } }; return digest.digest().joinToString("") { "%02x".format(it) } }
}
