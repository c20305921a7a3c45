/*
 * Drives MainActivity's in-app update flow against TestBackend, which offers an update record
 * pointing at a local 4096-byte file. Helpers build the offer JSON, call checkForAppUpdate
 * directly, or launch the app and wait for the dialog. started() gathers the activity intents
 * Robolectric recorded into one list, so repeated queries still see earlier ones. The tests cover
 * version comparison, the Later button, required updates, the download with its size and SHA-256
 * checks, and the unknown-sources permission path.
 */
package com.evnezo.network

import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * App update: MainActivity started against the stand-in serving an update file: the dialog, Later, the
 * download with its size and SHA-256 check, the installer intent. This build is VERSION_CODE 14.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    init {
        // FileProvider keeps its roots in a static cache, while each Robolectric test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Tests edit this file in place after the offer is made, to provoke the SHA-256 and size
     * mismatches.
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }); deleteOnExit() }
    private val startedIntents = mutableListOf<Intent>()
    /**
     * nextStartedActivity removes each recorded intent as it is read, so all of them are appended
     * to startedIntents before filtering; otherwise a later call would miss intents an earlier
     * call already consumed.
     */
    private fun started(action: String) =
        startedIntents.apply { addAll(generateSequence { shadowOf(app).nextStartedActivity }) }.filter { it.action == action }
    private fun button(id: Int) = compose.onNode(hasText(str(id)) and hasClickAction())

    /** Restarts the stand-in offering [versionCode] (none if null). */
    private fun offer(versionCode: Int?, required: Boolean = false) {
        // A null versionCode leaves update null, which string interpolation writes as the JSON
        // literal null, so no update is offered.
        val update = versionCode?.let { """{"version_code":$it,"apk":"${apk.path}","notes":"Faster sync","required":$required}""" }
        TestBackend.start("""{"update":$update}""")
    }
    /**
     * Runs checkForAppUpdate on a fresh state holding null and returns what it stored, where null
     * means no update was offered.
     */
    private fun check() = mutableStateOf<AppUpdateInfo?>(null).also { runBlocking { checkForAppUpdate(it) } }.value

    /** Starts the app against the stand-in offering build 15 and waits for the dialog with its notes. */
    private fun start(required: Boolean = false, grant: Boolean = true) = resetApp().let {
        // The grant flag decides whether the app may request package installs, which chooses
        // between the installer path and the settings path.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(grant)
        offer(15, required)
        launch().also { compose.waitText("Faster sync") }
    }

    @Test fun startOffersTheNewerBuildAndLaterClosesIt() { start().use {
        assertTrue(TestBackend.requests.any { it.startsWith("GET /api.php?action=app-update-check") })
        button(R.string.update_later).tap()
        compose.onNodeWithText("Faster sync").assertDoesNotExist()
    } }

    @Test fun equalOlderNoneOrFailingCheckOffersNothing() {
        resetApp()
        // This build is 14, so an offer of an equal or older code must produce no update.
        offer(14); assertNull(check())
        offer(13); assertNull(check())
        offer(null); assertNull(check())
        offer(15)
        val state = mutableStateOf(check())
        // The state held the offer for 15 before the backend stopped, so the null afterwards shows
        // that a failing check clears it.
        TestBackend.stop()
        runBlocking { checkForAppUpdate(state) }
        assertNull(state.value)
    }

    @Test fun requiredUpdateHasNoLaterAndStaysWhileTheInstallerOpens() { start(required = true).use {
        compose.onNodeWithText(str(R.string.update_later)).assertDoesNotExist()
        button(R.string.update_install).tap()
        compose.waitText(str(R.string.update_opening_installer))
        // Exactly one installer intent is started, and the notes stay on screen because a required
        // update keeps its dialog.
        assertEquals(1, started(Intent.ACTION_VIEW).size)
        compose.onNodeWithText("Faster sync").assertExists()
    } }

    @Test fun updateDownloadsChecksAndOpensTheInstaller() { start().use {
        button(R.string.update_install).tap()
        compose.waitUntil(10_000) { started(Intent.ACTION_VIEW).isNotEmpty() }
        val intent = started(Intent.ACTION_VIEW).single()
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://example.worker.fileprovider/cache/app-update-15.apk", intent.dataString)
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "app-update-15.apk").readBytes())
        compose.onNodeWithText("Faster sync").assertDoesNotExist()
    } }

    @Test fun tamperedFileIsRefusedWithItsMessageAndLaterWaitsForTheDownload() { start().use {
        // Changing only the first byte keeps the size at 4096, so only the SHA-256 check can
        // reject the file.
        apk.writeBytes(apk.readBytes().also { it[0] = 9 })
        TestBackend.freeze(true) // the download waits for the stand-in, so the dialog is seen mid-download
        button(R.string.update_install).tap()
        button(R.string.update_downloading).assertIsNotEnabled()
        compose.onNodeWithText(str(R.string.update_later)).assertIsNotEnabled()
        TestBackend.freeze(false)
        compose.waitText("Update SHA-256 mismatch")
        button(R.string.update_install).assertIsEnabled()
        // The extra byte makes 4097 bytes, so the size mismatch message asserted below is expected
        // instead of the checksum one.
        apk.appendBytes(byteArrayOf(1))
        button(R.string.update_install).tap()
        compose.waitText("Update size mismatch: 4097 bytes, expected 4096")
        assertTrue(started(Intent.ACTION_VIEW).isEmpty())
    } }

    @Test fun withoutTheGrantTheUnknownSourcesSettingsOpen() { start(grant = false).use {
        button(R.string.update_install).tap()
        compose.waitText(str(R.string.update_unknown_sources))
        // The settings intent carries the package URI so the permission screen opens for this app,
        // and no installer is started.
        assertEquals("package:${app.packageName}", started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).single().dataString)
        assertTrue(started(Intent.ACTION_VIEW).isEmpty())
    } }
}
