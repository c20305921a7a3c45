/*
 * Checks that a fresh launch of MainActivity with no session shows the sign-in screen: resetApp
 * clears state, launch opens the activity, and the title, both field labels and the sign-in button
 * text must all appear.
 */
package com.evnezo.network

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: MainActivity against the backend stand-in, signed out, shows the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsSignInScreen() {
        resetApp()
        launch().use {
            compose.waitForIdle()
            println(compose.onRoot(useUnmergedTree = true).printToString())
            for (t in listOf(str(R.string.android_compute_node), "Email", "Password", str(R.string.sign_in))) compose.onNodeWithText(t).assertExists()
        }
    }
}
