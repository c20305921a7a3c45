/*
 * Packages the node start call as a no-argument callback that captures the activity, settings
 * state, scope, store and four state holders, and passes them all on each invocation.
 */
package com.evnezo.network

import kotlinx.coroutines.CoroutineScope

internal class StartNodeAction(
    private val activity: MainActivity,
    private val settingsDelegate: androidx.compose.runtime.MutableState<ComputeSettings>,
    private val scope: CoroutineScope,
    private val store: SettingsStore,
    private val statsDelegate: androidx.compose.runtime.MutableState<DashboardStats?>,
    private val chatUnreadDelegate: androidx.compose.runtime.MutableState<Int>,
    private val hrAttentionDelegate: androidx.compose.runtime.MutableState<Int>,
    private val deviceDelegate: androidx.compose.runtime.MutableState<DeviceState?>,
) : () -> Unit {
    /**
     * Arguments go to startNode in constructor order, and the state holders rather than their
     * values are passed, so each call sees current state.
     */
    override fun invoke() =
        startNode(activity, settingsDelegate, scope, store, statsDelegate, chatUnreadDelegate, hrAttentionDelegate, deviceDelegate)
}
