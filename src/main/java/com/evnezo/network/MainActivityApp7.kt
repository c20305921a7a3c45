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
internal class MainActivityApp7(
    private val scope: CoroutineScope,
    private val store: SettingsStore,
    private val screenState: MutableState<Screen>,
    private val activity: MainActivity,
    private val statsState: MutableState<DashboardStats?>,
    private val chatUnreadState: MutableState<Int>,
    private val hrAttentionState: MutableState<Int>,
    private val deviceState: MutableState<DeviceState?>,
    private val settingsState: MutableState<ComputeSettings?>,
    private val benchmarkState: MutableState<LocalBenchmark?>,
) : @Composable (PaddingValues) -> Unit {
    /**
     * Recomposes whenever screenState changes. Every branch applies the scaffold padding, so
     * content never sits under the bars.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
    val screen = screenState.value
    when (screen) {
        Screen.AUTH -> {
            val m = Modifier.padding(padding)
            AuthScreen(
                modifier = m,
                onAuthed = { token ->
                    TokenHolder.setToken(token)
                    scope.launch {
                        // The token is persisted in the background. The screen switches and the
                        // refresh starts without waiting for that write.
                        store.update { it.copy(accessToken = token) }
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
            DashboardScreen(
                modifier = m,
                settings = settingsState.value,
                device = deviceState.value,
                stats = statsState.value,
                localBenchmark = benchmarkState.value,
                unreadChat = chatUnreadState.value,
                humanReviewAttention = hrAttentionState.value,
                onBenchmarkUpdated = { b ->
                    benchmarkState.value = b
                    scope.launch {
                        store.update {
                            it.copy(localBenchmark = LocalBenchmarkJson(b.gflops, b.singleCoreScore, b.multiCoreScore))
                        }
                    }
                },
                onRefreshFromServer = {
                    scope.launch {
                        // If the provider fetch fails, the current settings and the store stay as
                        // they are. The dashboard refresh still runs either way.
                        runCatching { ApiClient.service.provider() }.onSuccess { p ->
                            settingsState.value = p.toComputeSettings()
                            store.update { j -> j.applyProvider(p) }
                        }
                        refresh(scope, activity, statsState, chatUnreadState, hrAttentionState, deviceState)
                    }
                },
                onSaveSettings = {
                    scope.launch {
                        // With no settings loaded yet there is nothing to send, so the save does
                        // nothing.
                        val s = settingsState.value ?: return@launch
                        // If the PATCH fails, the edited settings are kept on screen and written
                        // to the store, so they survive a restart. The return skips the server
                        // reload.
                        runCatching { ApiClient.service.patchProvider(settingsToProviderPatch(s)) }.onFailure {
                            settingsState.value = s
                            store.update { j ->
                                j.copy(
                                    modelCategory = s.modelCategory,
                                    allowTraining = s.allowTraining,
                                    maxCpuPercent = MainViewModel.toMaxCpuPercent(s.cpuMaxCores, MainViewModel.readDeviceInfo(activity).cores),
                                    minBatteryPercent = s.minBatteryPercent,
                                )
                            }
                            return@launch
                        }
                        // After a successful PATCH, the provider is reloaded so the screen and
                        // store show the server's view. If that reload fails, the edited values
                        // stay shown.
                        runCatching { ApiClient.service.provider() }.onSuccess { p ->
                            settingsState.value = p.toComputeSettings()
                            store.update { j -> j.applyProvider(p) }
                        }.onFailure {
                            settingsState.value = s
                        }
                    }
                },
                onSyncDevice = {
                    scope.launch {
                        // These calls have no runCatching. If registerDevice or reportCapabilities
                        // throws, the later steps, including the refresh, do not run.
                        val dev = MainViewModel.readDeviceInfo(activity)
                        val bench = MainViewModel.readGfxBench(activity)
                        val bat = MainViewModel.readBatteryOk(activity)
                        val pt = deviceProfileType(dev)
                        // The device is registered before its capabilities are reported.
                        ApiClient.service.registerDevice(
                            RegisterDeviceBody(fingerprint = dev.fingerprintHash, profileType = pt),
                        )
                        // The benchmark's gflops replaces the value from the device info before it
                        // is reported.
                        val merged = dev.copy(gflops = bench.gflops)
                        ApiClient.service.reportCapabilities(
                            ReportCapabilitiesBody(
                                cpuCores = merged.cores,
                                ramTotalMb = merged.ramTotalMb,
                                batteryLevel = merged.batteryLevel,
                                gpuModel = merged.gpuModel,
                                gflops = merged.gflops,
                                charging = bat,
                            ),
                        )
                        refresh(scope, activity, statsState, chatUnreadState, hrAttentionState, deviceState)
                    }
                },
                onOpenSettings = { screenState.value = Screen.SETTINGS },
                onOpenWallet = { screenState.value = Screen.WALLET },
                onOpenHistory = { screenState.value = Screen.HISTORY },
                onOpenHumanReview = {
                    activity.startActivity(Intent(activity, HumanReviewTaskActivity::class.java))
                },
                onOpenChat = { activity.startActivity(Intent(activity, ChatActivity::class.java)) },
                onLogout = {
                    scope.launch {
                        // A failed server logout is only logged. The local sign-out below always
                        // proceeds.
                        runCatching { ApiClient.service.logout() }.onFailure { bee ->
                            Log.w("MainApp", "POST /auth/logout failed", bee)
                        }
                        TokenHolder.setToken(null)
                        // computeActive is cleared together with the tokens.
                        store.update {
                            it.copy(
                                accessToken = null,
                                refreshToken = null,
                                computeActive = false,
                            )
                        }
                        // Cached account data is wiped before returning to AUTH, so the next login
                        // doesn't briefly show the previous account's values. The local benchmark
                        // is kept.
                        settingsState.value = null
                        statsState.value = null
                        chatUnreadState.value = 0
                        hrAttentionState.value = 0
                        deviceState.value = null
                        screenState.value = Screen.AUTH
                    }
                },
            )
        }

        Screen.SETTINGS -> {
            val m = Modifier.padding(padding)
            SettingsScreen(
                modifier = m,
                settings = settingsState.value,
                onSettingsChange = { s ->
                    scope.launch {
                        // Same offline fallback as the dashboard save. A failed PATCH keeps the
                        // edit locally and skips the server reload.
                        runCatching { ApiClient.service.patchProvider(settingsToProviderPatch(s)) }.onFailure {
                            Log.w("MainApp", "PATCH /provider failed (saving locally)", it)
                            settingsState.value = s
                            store.update { j ->
                                j.copy(
                                    modelCategory = s.modelCategory,
                                    allowTraining = s.allowTraining,
                                    maxCpuPercent = MainViewModel.toMaxCpuPercent(s.cpuMaxCores, MainViewModel.readDeviceInfo(activity).cores),
                                    minBatteryPercent = s.minBatteryPercent,
                                )
                            }
                            return@launch
                        }
                        // After a successful PATCH the server's version replaces the edit. If the
                        // reload fails, the edit stays shown.
                        runCatching { ApiClient.service.provider() }.onSuccess { p ->
                            settingsState.value = p.toComputeSettings()
                            store.update { j -> j.applyProvider(p) }
                        }.onFailure {
                            settingsState.value = s
                        }
                    }
                },
            )
        }
        // Wallet and history are given only the padding. They get none of the shared state.
        Screen.WALLET ->
            WalletScreen(modifier = Modifier.padding(padding))
        Screen.HISTORY ->
            HistoryScreen(modifier = Modifier.padding(padding))
    }
    }
}
