/*
 * Chooses what the main activity shows from screenState and wires each screen's callbacks to the
 * caller's shared states and the settings store. Signing in sets the token, saves the session in
 * the background, moves to the dashboard and starts a refresh. The dashboard navigates by writing
 * screenState or by starting other activities, and hands start and stop to action objects.
 * Settings saves changes and handles logout, which clears the token, stops the node, resets the
 * stored session and counters and returns to AUTH. Every write to these states recomposes this
 * content.
 */
package com.evnezo.network

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scaffold content of the main activity: shows the screen selected in [screenState]. */
internal class MainScreenContent(
    private val scope: CoroutineScope,
    private val store: SettingsStore,
    private val screenState: MutableState<Screen>,
    private val activity: MainActivity,
    private val statsState: MutableState<DashboardStats?>,
    private val chatUnreadState: MutableState<Int>,
    private val hrAttentionState: MutableState<Int>,
    private val deviceState: MutableState<DeviceState?>,
    private val settingsState: MutableState<ComputeSettings>,
    private val benchmarkState: MutableState<LocalBenchmark?>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Called by the Scaffold with its inner padding, which each screen applies as its modifier.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Read once so the when below switches on one value for the whole pass.
        val screen = screenState.value
        when (screen) {
            Screen.AUTH -> {
                val m = Modifier.padding(padding)
                AuthScreen(
                    modifier = m,
                    authenticated = { token ->
                        TokenHolder.setToken(token)
                        scope.launch {
                            // The session is persisted in the background. The screen switches and the
                            // refresh starts without waiting for that write. The account's role marks
                            // an admin session, which startup and the node cycle refuse.
                            val admin = runCatching { ApiClient.service.me().data?.role == "admin" }.getOrDefault(false)
                            // runCatching turns a failed me() call or a missing role into a
                            // non-admin session; e.g. only a role of exactly "admin" sets admin to
                            // true.
                            store.setSession(UserSession(loggedIn = true, admin = admin, token = token))
                        }
                        screenState.value = Screen.DASHBOARD
                        refresh(
                            scope = scope,
                            activity = activity,
                            statsState = statsState,
                            chatUnreadState = chatUnreadState,
                            hrAttentionState = hrAttentionState,
                            deviceState = deviceState,
                        )
                    },
                )
            }

            Screen.DASHBOARD -> {
                val m = Modifier.padding(padding)
                // Until deviceState has a value, the device info is built with
                // deviceState(activity) during each recomposition. Tasks and History both lead to
                // Screen.HISTORY, and Chat and Help both open ChatActivity. The start and stop
                // actions are new objects on every recomposition, all holding the same states.
                DashboardScreen(
                    modifier = m,
                    settings = settingsState.value,
                    device = deviceState.value ?: deviceState(activity),
                    // Before the first answer the cards show zeros.
                    stats = statsState.value ?: emptyStats,
                    benchmark = benchmarkState.value,
                    chatUnread = chatUnreadState.value,
                    hrAttention = hrAttentionState.value,
                    onSaveBenchmark = { b ->
                        benchmarkState.value = b
                        scope.launch { setBenchmark(store, b) }
                    },
                    onStart = StartNodeAction(activity, settingsState, scope, store, statsState, chatUnreadState, hrAttentionState, deviceState),
                    onStop = StopNodeAction(activity, settingsState, scope, store, statsState, chatUnreadState, hrAttentionState, deviceState),
                    onTasksClick = { screenState.value = Screen.HISTORY },
                    onSettingsClick = { screenState.value = Screen.SETTINGS },
                    onWalletClick = { screenState.value = Screen.WALLET },
                    onHistoryClick = { screenState.value = Screen.HISTORY },
                    onHrClick = {
                        activity.startActivity(Intent(activity, HumanReviewTaskActivity::class.java))
                    },
                    onChatClick = { activity.startActivity(Intent(activity, ChatActivity::class.java)) },
                    onHelpClick = { activity.startActivity(Intent(activity, ChatActivity::class.java)) },
                )
            }

            Screen.SETTINGS -> {
                val m = Modifier.padding(padding)
                // Settings are written to state right away and saved in a coroutine, so the screen
                // shows the change even before the save finishes.
                SettingsScreen(
                    modifier = m,
                    settings = settingsState.value,
                    onSettingsChange = { s ->
                        // Compared before the state is overwritten, or the change would never be seen.
                        val languageChanged = s.language != settingsState.value.language
                        settingsState.value = s
                        scope.launch { SaveSettingsAction(store, s, activity, languageChanged)() }
                    },
                    onLogout = {
                        scope.launch {
                            // A failed server logout is only logged; the local sign-out below goes
                            // ahead either way.
                            runCatching { ApiClient.service.logout() }.onFailure { logoutError ->
                                Log.w("MainApp", "POST /auth/logout failed", logoutError)
                            }
                            // The token is cleared first, so the refresh inside stopNode makes no
                            // authenticated call. The node is stopped together with the session.
                            TokenHolder.setToken(null)
                            // Runs after the token is cleared and before the stored session is
                            // reset, inside the same coroutine, so the following steps wait for
                            // it.
                            stopNode(activity, settingsState, scope, store, statsState, chatUnreadState, hrAttentionState, deviceState)
                            // A default UserSession replaces the saved one, dropping the token and
                            // the admin flag.
                            store.setSession(UserSession())
                            // Counters are cleared so the next account does not see the previous
                            // one's numbers before its own refresh; the dashboard then shows
                            // emptyStats.
                            statsState.value = null
                            chatUnreadState.value = 0
                            hrAttentionState.value = 0
                            // Switched last, after the node is stopped and the session cleared.
                            screenState.value = Screen.AUTH
                        }
                    },
                )
            }
            // Wallet and History get only the padding and none of the shared states.
            Screen.WALLET ->
                WalletScreen(modifier = Modifier.padding(padding))
            Screen.HISTORY ->
                HistoryScreen(modifier = Modifier.padding(padding))
        }
    }
}
