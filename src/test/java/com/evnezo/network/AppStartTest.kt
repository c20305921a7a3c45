package com.evnezo.network

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: MainActivity against the backend stand-in, signed out, shows the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsSignInScreen() {
        TestBackend.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println(compose.onRoot(useUnmergedTree = true).printToString())
            compose.onNodeWithText(context.getString(R.string.android_compute_node)).assertExists()
            compose.onNodeWithText("Email").assertExists()
            compose.onNodeWithText("Password").assertExists()
            compose.onNodeWithText(context.getString(R.string.sign_in)).assertExists()
        }
    }
}
