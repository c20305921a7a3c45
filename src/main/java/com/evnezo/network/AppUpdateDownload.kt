/*
 * Downloads an update and opens the installer, showing progress or the error text through the
 * message state.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState

internal suspend fun downloadAndInstall(
    activity: MainActivity,
    info: AppUpdateInfo,
    updateMessageState: MutableState<String?>,
    updateInfoState: MutableState<AppUpdateInfo?>,
    updateDownloadingState: MutableState<Boolean>,
) {
    try {
        val file = AppUpdateManager.download(activity, info)
        updateMessageState.value = activity.getString(R.string.update_opening_installer)
        AppUpdateManager.openInstaller(activity, file)
        // A required update stays in state, so its prompt stays on screen.
        if (!info.required) updateInfoState.value = null
    } catch (error: Throwable) {
        updateMessageState.value = error.message ?: activity.getString(R.string.update_failed)
    } finally {
        // Clears the downloading flag on success and on failure, which re-enables the controls
        // that read it.
        updateDownloadingState.value = false
    }
}
