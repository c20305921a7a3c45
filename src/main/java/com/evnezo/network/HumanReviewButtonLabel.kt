/*
 * Composable label that reads the shared loading state, so it switches between the loading and
 * refresh-tasks strings whenever that state changes.
 */
package com.evnezo.network

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun RowScope.HumanReviewButtonLabel(loading: MutableState<Boolean>) {
    Text(stringResource(if (loading.value) R.string.hr_loading else R.string.hr_refresh_tasks))
}
