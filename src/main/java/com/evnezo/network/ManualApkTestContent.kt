package com.evnezo.network

import androidx.compose.runtime.Composable

/**
 * Root content of the manual APK test activity; shows the activity's screen.
 */
internal class ManualApkTestContent(private val activity: ManualApkTestActivity) {
    /**
     * The composable invoke operator lets callers use this object as a composable function.
     */
    @Composable
    operator fun invoke() {
        activity.ManualApkScreen()
    }
}
