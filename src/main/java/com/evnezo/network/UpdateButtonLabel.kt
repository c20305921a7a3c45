/*
 * Shows the update button's text, using the downloading label while the shared downloading flag is
 * true, and recomposes when that flag changes.
 */
package com.evnezo.network

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.UpdateButtonLabel(updateDownloadingState: MutableState<Boolean>) {
    val label = if (updateDownloadingState.value) R.string.update_downloading else R.string.update_install
    Text(stringResource(label))
}
