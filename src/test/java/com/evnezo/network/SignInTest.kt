/*
 * Exercises MainActivity's sign-in flow: registering, signing in as a worker or an admin, wrong
 * and short passwords, signing out, and what startup does with a stored session. resetApp runs
 * before each test: it restarts the backend with SEED, installs the test WorkManager, clears the
 * token and stores an empty session and default settings, so each test starts signed out. The
 * checks use three channels: text on screen, the session in SettingsStore, and the service starts
 * and stops that Robolectric records. The top-level helpers here are shared with other tests in
 * the package.
 */
package com.evnezo.network

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Seed with a worker account that has a balance and stats, an admin account, one task, a review
 * submission and a chat thread.
 */
internal const val SEED = """{"accounts":[{"email":"w@x.io","password":"password123","balance":25,"stats":{"completed_tasks":3}},{"email":"a@x.io","password":"password123","role":"admin"}],
"tasks":[{"id":1,"type":"ARRAY_SUM_TASK","input":{},"reward":1.5,"expected":"3"}],"review_tasks":[{"id":5}],
"review_submissions":[{"account":"w@x.io","task_id":5,"status":"client_rejected"}],"chat_threads":[{"account":"w@x.io","subject":"S","messages":[{"from":"support","text":"hi"}]}]}"""
/**
 * Class name compared with the component of the service intents that Robolectric records.
 */
internal val NODE = NodeForegroundService::class.java.name
internal val app: Application get() = ApplicationProvider.getApplicationContext()
internal val store get() = SettingsStore(app)
internal fun str(id: Int, vararg a: Any) = app.getString(id, *a)
internal fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
internal fun ComposeTestRule.waitText(t: String) = waitUntil(10_000) { onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
/**
 * Triggers the node's click action through semantics rather than an injected touch.
 */
internal fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
internal fun resetApp() {
    TestBackend.start(SEED); WorkManagerTestInitHelper.initializeTestWorkManager(app); TokenHolder.token = null; AppContextHolder.context = app
    runBlocking { store.setSession(UserSession()); store.set(ComputeSettings()) }
}

/** Sign in, register, startup with a stored session, logout. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp()

    /**
     * Fills both fields by their label text and presses the given button; registration passes its
     * own button string.
     */
    private fun submit(email: String, password: String, button: Int = R.string.sign_in) {
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText(str(button)).tap()
    }

    @Test fun registerOpensDashboardAndRestartKeepsIt() {
        launch().use {
            compose.onNodeWithText(str(R.string.no_account_create)).tap()
            submit("new@x.io", "longpassword", R.string.create_account)
            compose.waitText("Paused worker node")
            // The session is saved asynchronously, so the store is polled until it reports logged
            // in before the activity closes.
            compose.waitUntil(5_000) { runBlocking { store.getSession().loggedIn } }
        }
        assertEquals(false, runBlocking { store.getSession().admin })
        // A second launch opens straight on the dashboard from the stored session.
        launch().use { compose.waitText("Paused worker node") }
    }

    @Test fun signInThenLogOut() {
        launch().use {
            submit("w@x.io", "password123")
            compose.waitText("Paused worker node")
            compose.onNodeWithText("Settings").tap()
            compose.onNodeWithText(str(R.string.sign_out)).tap()
            compose.waitText(str(R.string.android_compute_node))
            // Signing out restores the default empty session and clears the in-memory token.
            compose.waitUntil(5_000) { runBlocking { store.getSession() } == UserSession() }
            assertEquals(null, TokenHolder.token)
            // Signing out also stops the node foreground service.
            assertEquals(NODE, shadowOf(app).nextStoppedService.component?.className)
        }
    }

    @Test fun adminSignInStoresAdminSession() {
        launch().use { submit("a@x.io", "password123"); compose.waitUntil(5_000) { runBlocking { store.getSession().admin } } }
    }

    @Test fun wrongOrShortPasswordShowsItsMessage() {
        launch().use {
            submit("w@x.io", "wrongpassword")
            // The two failures show different texts: a fixed message for the wrong password and
            // the auth_error string for the short one.
            compose.waitText("Wrong email or password")
            submit("w@x.io", "short")
            compose.waitText(str(R.string.auth_error))
        }
    }

    @Test fun startupClearsAdminOrBlankSessionAndStartsEnabledNode() {
        // Two stored sessions that startup must discard: an admin session and one whose token is
        // blank.
        for (s in listOf(UserSession(true, true, "t"), UserSession(true, false, " "))) {
            runBlocking { store.setSession(s) }
            // Scheduled before launch so the test can see startup cancel it.
            ComputeWorker.schedule(app, ComputeSettings(enabled = true))
            launch().use { compose.waitText(str(R.string.android_compute_node)) }
            assertEquals(UserSession(), runBlocking { store.getSession() })
            assertEquals(NODE, shadowOf(app).nextStoppedService.component?.className)
            // The compute unique work ends cancelled along with the stopped service.
            assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("safe_compute").get().single().state)
        }
        // A non-admin session with a token and enabled compute is kept at startup, and the node
        // service is started.
        runBlocking { store.setSession(UserSession(true, false, "t")); store.set(ComputeSettings(enabled = true)) }
        launch().use { compose.waitText("Online worker node") }
        assertEquals(NODE, shadowOf(app).nextStartedService.component?.className)
    }
}
