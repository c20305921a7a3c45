/*
 * Packages a refresh call as a reusable no-argument callback that holds the coroutine scope, the
 * activity and four shared state holders, and hands them all on each time it is invoked.
 */
package com.evnezo.network

import kotlinx.coroutines.CoroutineScope

private class RefreshAction(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val statsDelegate: androidx.compose.runtime.MutableState<DashboardStats?>,
    private val chatUnreadDelegate: androidx.compose.runtime.MutableState<Int>,
    private val hrAttentionDelegate: androidx.compose.runtime.MutableState<Int>,
    private val deviceDelegate: androidx.compose.runtime.MutableState<DeviceState?>,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their values, so each call works on current state.
     */
    override fun invoke() =
        refresh(scope, activity, statsDelegate, chatUnreadDelegate, hrAttentionDelegate, deviceDelegate)
}
