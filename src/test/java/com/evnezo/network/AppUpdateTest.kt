package com.evnezo.network

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * App update against the stand-in serving an update file: check, dismiss, download with its size and
 * SHA-256 check, installer intent. This build is VERSION_CODE 14.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    init {
        TestBackend.start("{}") // points the base URL at the stand-in before the activity starts
        // FileProvider keeps its roots in a static cache, while each Robolectric test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }); deleteOnExit() }
    private fun text(id: Int) = rule.activity.getString(id)
    private fun started() = generateSequence { shadowOf(rule.activity).nextStartedActivity }.toList()

    /** Restarts the stand-in offering [versionCode] (none if null) and runs the app's check. */
    private fun offer(versionCode: Int?, required: Boolean = false): AppUpdateInfo? {
        val update = versionCode?.let { """{"version_code":$it,"apk":"${apk.path}","notes":"Faster sync","required":$required}""" }
        TestBackend.start("""{"update":$update}""")
        AppContextHolder.context = rule.activity.applicationContext
        return mutableStateOf<AppUpdateInfo?>(null).also { runBlocking { checkForAppUpdate(it) } }.value
    }

    @Test fun newerBuildIsOfferedWithItsNotes() {
        val info = offer(15)!!
        assertEquals("Faster sync", info.releaseNotes)
        assertTrue(TestBackend.requests.any { it.startsWith("GET /api.php?action=app-update-check") })
    }

    @Test fun equalOlderNoneOrFailingCheckOffersNothing() {
        assertNull(offer(14))
        assertNull(offer(13))
        assertNull(offer(null))
        val state = mutableStateOf(offer(15))
        TestBackend.stop()
        runBlocking { checkForAppUpdate(state) }
        assertNull(state.value)
    }

    @Test fun laterClosesAnOptionalUpdateExceptDuringDownload() {
        val info = offer(15)!!
        val state = mutableStateOf<AppUpdateInfo?>(info)
        val downloading = mutableStateOf(true)
        rule.setContent { UpdateDismissButton(info, downloading, state) }
        rule.onNodeWithText(text(R.string.update_later)).assertIsNotEnabled()
        downloading.value = false
        rule.onNodeWithText(text(R.string.update_later)).performClick()
        assertNull(state.value)
    }

    @Test fun requiredUpdateCannotBeDismissed() {
        val info = offer(15, required = true)!!
        val state = mutableStateOf<AppUpdateInfo?>(info)
        rule.setContent { UpdateDismissButton(info, mutableStateOf(false), state) }
        rule.onNodeWithText(text(R.string.update_later)).assertDoesNotExist()
        runBlocking { downloadAndInstall(rule.activity, info, mutableStateOf(null), state, mutableStateOf(true)) }
        assertSame(info, state.value)
    }

    @Test fun updateDownloadsChecksAndOpensTheInstaller() {
        val info = offer(15)!!
        val message = mutableStateOf<String?>(null)
        val state = mutableStateOf<AppUpdateInfo?>(info)
        val downloading = mutableStateOf(true)
        runBlocking { downloadAndInstall(rule.activity, info, message, state, downloading) }
        val intent = started().single { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://example.worker.fileprovider/cache/app-update-15.apk", intent.dataString)
        assertArrayEquals(apk.readBytes(), File(rule.activity.cacheDir, "app-update-15.apk").readBytes())
        assertEquals(text(R.string.update_opening_installer), message.value)
        assertNull(state.value)
        assertFalse(downloading.value)
    }

    @Test fun tamperedFileIsRefusedWithItsMessage() {
        val info = offer(15)!!
        val message = mutableStateOf<String?>(null)
        val downloading = mutableStateOf(true)
        rule.setContent { Row { UpdateButtonLabel(downloading) } }
        rule.onNodeWithText(text(R.string.update_downloading)).assertExists()
        apk.writeBytes(apk.readBytes().also { it[0] = 9 })
        runBlocking { downloadAndInstall(rule.activity, info, message, mutableStateOf(info), downloading) }
        assertEquals("Update SHA-256 mismatch", message.value)
        rule.onNodeWithText(text(R.string.update_install)).assertExists()
        apk.appendBytes(byteArrayOf(1))
        runBlocking { downloadAndInstall(rule.activity, info, message, mutableStateOf(info), downloading) }
        assertEquals("Update size mismatch: 4097 bytes, expected 4096", message.value)
        assertTrue(started().none { it.action == Intent.ACTION_VIEW })
    }

    @Test fun withoutTheGrantTheUnknownSourcesSettingsOpen() {
        val activity = rule.activity
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(AppUpdateManager.canInstall(activity))
        AppUpdateManager.openUnknownSourcesSettings(activity)
        assertEquals("package:${activity.packageName}", started().single { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }.dataString)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(AppUpdateManager.canInstall(activity))
    }
}
