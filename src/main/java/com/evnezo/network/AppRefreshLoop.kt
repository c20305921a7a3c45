/*
 * Refreshes dashboard data every 15 seconds, as long as the dashboard was the current screen when
 * this suspend function was called.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun refreshWhileOnDashboard(
    scope: CoroutineScope,
    activity: MainActivity,
    screenState: MutableState<Screen>,
    statsState: MutableState<DashboardStats?>,
    chatUnreadState: MutableState<Int>,
    hrAttentionState: MutableState<Int>,
    deviceState: MutableState<DeviceState?>,
) {
    if (screenState.value != Screen.DASHBOARD) return
    // This loop has no exit condition, so it runs until the calling coroutine is cancelled, and
    // delay is a cancellation point.
    while (true) {
        refresh(scope, activity, statsState, chatUnreadState, hrAttentionState, deviceState)
        delay(15000)
    }
}
