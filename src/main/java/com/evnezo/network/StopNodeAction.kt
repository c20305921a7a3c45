/*
 * Mirrors the start callback for stopping the node: it holds the same eight dependencies and
 * forwards them unchanged, in constructor order, to stopNode whenever it is invoked.
 */
package com.evnezo.network

import kotlinx.coroutines.CoroutineScope

internal class StopNodeAction(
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
     * Repeated calls reuse the same captured objects, and this class copies or caches nothing
     * between them.
     */
    override fun invoke() =
        stopNode(activity, settingsDelegate, scope, store, statsDelegate, chatUnreadDelegate, hrAttentionDelegate, deviceDelegate)
}
