package com.evnezo.network

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the stored session through startup. Only a non-admin session with a token opens the
 * dashboard.
 */
internal suspend fun loadAppStartup(
    store: SettingsStore,
    settingsState: MutableState<ComputeSettings>,
    benchmarkState: MutableState<LocalBenchmark?>,
    activity: MainActivity,
    screenState: MutableState<Screen>,
    scope: CoroutineScope,
    statsState: MutableState<DashboardStats?>,
    chatUnreadState: MutableState<Int>,
    hrAttentionState: MutableState<Int>,
    deviceState: MutableState<DeviceState?>,
) {
    settingsState.value = store.get()
    benchmarkState.value = store.getBenchmark()
    val session = store.getSession()
    when {
        session.loggedIn && !session.admin && !session.token.isNullOrBlank() -> {
            // The token is set before refresh so its requests carry it.
            TokenHolder.token = session.token
            screenState.value = Screen.DASHBOARD
            // The foreground service starts only if the stored settings have it enabled.
            if (settingsState.value.enabled) {
                NodeForegroundService.start(activity)
            }
            refresh(scope, activity, statsState, chatUnreadState, hrAttentionState, deviceState)
        }
        // A stored admin session or one without a usable token is cleared.
        session.loggedIn -> store.setSession(UserSession())
    }
    // Whenever startup does not open the dashboard, the node running on this device is stopped.
    if (screenState.value != Screen.DASHBOARD) AppContextHolder.stopLocal()
}
