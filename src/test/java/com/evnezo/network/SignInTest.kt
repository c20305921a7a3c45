package com.evnezo.network

import android.app.Application
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

internal const val SEED = """{"accounts":[{"email":"w@example.com","password":"password123","balance":25.0,"stats":{"completed_tasks":3}},{"email":"a@example.com","password":"password123","role":"admin"}],
"tasks":[{"id":1,"type":"ARRAY_SUM_TASK","input":{"values":[1,2]},"reward":1.5,"expected":"3"}],"review_tasks":[{"id":5,"title":"T"}],
"review_submissions":[{"account":"w@example.com","task_id":5,"status":"client_rejected"}],"chat_threads":[{"account":"w@example.com","subject":"S","messages":[{"from":"support","text":"hi"}]}]}"""
internal val app: Application get() = ApplicationProvider.getApplicationContext()
internal val store get() = SettingsStore(app)
internal fun str(id: Int, vararg a: Any) = app.getString(id, *a)
internal fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
internal fun ComposeTestRule.waitText(t: String) = waitUntil(10_000) { onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
internal fun SemanticsNodeInteraction.tap() = performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
internal fun resetApp() { TestBackend.start(SEED); androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app); TokenHolder.token = null; AppContextHolder.context = app; runBlocking { store.setSession(UserSession()); store.set(ComputeSettings()) } }

/** Issue 4: sign in, register, startup with a stored session, logout. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = resetApp()

    private fun submit(email: String, password: String, button: Int = R.string.sign_in) {
        compose.onNodeWithText("Email").performTextClearance(); compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextClearance(); compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText(str(button)).tap()
    }

    @Test fun registerOpensDashboardAndRestartKeepsIt() {
        launch().use {
            compose.onNodeWithText(str(R.string.no_account_create)).tap()
            submit("new@example.com", "longpassword", R.string.create_account)
            compose.waitText("Paused worker node")
            compose.waitUntil(5_000) { runBlocking { store.getSession().loggedIn } }
        }
        assertEquals(false, runBlocking { store.getSession().admin })
        launch().use { compose.waitText("Paused worker node") }
    }

    @Test fun signInThenLogOut() {
        launch().use {
            submit("w@example.com", "password123")
            compose.waitText("Paused worker node")
            compose.onNodeWithText("Settings").tap()
            compose.onNodeWithText(str(R.string.sign_out)).tap()
            compose.waitText(str(R.string.android_compute_node))
            compose.waitUntil(5_000) { runBlocking { store.getSession() } == UserSession() }
            assertEquals(null, TokenHolder.token)
            assertEquals(NodeForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        }
    }

    @Test fun wrongOrShortPasswordShowsItsMessage() {
        launch().use {
            submit("w@example.com", "wrongpassword")
            compose.waitText("Wrong email or password")
            submit("w@example.com", "short")
            compose.waitText(str(R.string.auth_error))
        }
    }

    @Test fun startupClearsAdminOrBlankSessionAndStartsEnabledNode() {
        for (s in listOf(UserSession(true, true, "t"), UserSession(true, false, " "))) {
            runBlocking { store.setSession(s) }
            launch().use { compose.waitText(str(R.string.android_compute_node)) }
            assertEquals(UserSession(), runBlocking { store.getSession() })
        }
        runBlocking { store.setSession(UserSession(true, false, "t")); store.set(ComputeSettings(enabled = true)) }
        launch().use { compose.waitText("Online worker node") }
        assertEquals(NodeForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
