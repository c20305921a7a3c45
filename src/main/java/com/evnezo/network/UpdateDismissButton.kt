/*
 * Shows a Later button only for optional updates, and clicking it clears the stored update info,
 * which hides the prompt.
 */
package com.evnezo.network

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun UpdateDismissButton(
    info: AppUpdateInfo,
    updateDownloadingState: MutableState<Boolean>,
    updateInfoState: MutableState<AppUpdateInfo?>,
) {
    if (!info.required) {
        // The button can't be clicked while a download is in progress.
        TextButton(
            onClick = { updateInfoState.value = null },
            enabled = !updateDownloadingState.value,
        ) { Text(stringResource(R.string.update_later)) }
    }
}
