/*
 * Stores the result of an update check, or null if the check throws.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState

internal suspend fun checkForAppUpdate(updateInfoState: MutableState<AppUpdateInfo?>) {
    val info = runCatching { AppUpdateManager.check() }.getOrNull()
    updateInfoState.value = info
}
