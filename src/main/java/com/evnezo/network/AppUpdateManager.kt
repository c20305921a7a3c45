package com.evnezo.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App self-update: asks the backend for the offered build, downloads it into the cache, checks its
 * size and SHA-256 against the offer and opens the system installer through the FileProvider.
 */
object AppUpdateManager {
    /** The offer only when it is newer than this build; otherwise null. */
    suspend fun check(): AppUpdateInfo? = ApiClient.service.appUpdateCheck().data?.takeIf(::isAvailable)

    fun isAvailable(info: AppUpdateInfo): Boolean = info.versionCode > BuildConfig.VERSION_CODE

    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openUnknownSourcesSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
    }

    /** A size or SHA-256 that differs from the offer fails with its message. */
    suspend fun download(activity: Activity, info: AppUpdateInfo): File = withContext(Dispatchers.IO) {
        val file = File(activity.cacheDir, "app-update-${info.versionCode}.apk")
        OkHttpClient().newCall(Request.Builder().url(info.apkUrl).build()).execute().use { response ->
            if (!response.isSuccessful) error("Update download failed: HTTP ${response.code}")
            file.outputStream().use { output -> (response.body?.byteStream() ?: error("Empty update response")).copyTo(output) }
        }
        if (file.length() != info.sizeBytes) error("Update size mismatch: ${file.length()} bytes, expected ${info.sizeBytes}")
        if (!sha256(file).equals(info.sha256, true)) error("Update SHA-256 mismatch")
        file
    }

    fun openInstaller(activity: Activity, file: File) {
        val uri = FileProvider.getUriForFile(activity, "example.worker.fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read <= 0) break; digest.update(buffer, 0, read) } }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
