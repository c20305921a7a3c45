package com.evnezo.network

import androidx.compose.runtime.Composable

/** Root content set in onCreate; renders the activity's App composable. */
class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke(): Unit {
        activity.App()
    }
}
