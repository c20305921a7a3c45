package com.evnezo.network

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property so it exists before the activity starts. The result callback is
     * empty, so a refusal changes nothing here.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContextHolder.context = applicationContext
        // Notifications need a runtime grant only from API 33; older versions skip the request.
        if (Build.VERSION.SDK_INT >= 33) notificationPermission.launch("android.permission.POST_NOTIFICATIONS")
        setContent { MobileNodeTheme { App() } }
    }

    @Composable
    fun App() {
        val scope = rememberCoroutineScope()
        val store = remember { SettingsStore(this) }
        var settings by remember { mutableStateOf(ComputeSettings()) }
        var device by remember { mutableStateOf(deviceState(this)) }
        // Survives recreate() and rotation, but the startup effect overwrites it once the stored
        // session loads.
        var screen by rememberSaveable { mutableStateOf(Screen.AUTH) }
        var stats by remember { mutableStateOf(emptyStats) }
        var benchmark by remember { mutableStateOf<LocalBenchmark?>(null) }
        var tasks by remember { mutableStateOf(0) }
        var successfulTasks by remember { mutableStateOf(0) }
        var update by remember { mutableStateOf<AppUpdateInfo?>(null) }
        var updateMessage by remember { mutableStateOf<String?>(null) }
        var downloadingUpdate by remember { mutableStateOf(false) }

        // All steps share one runCatching, so a failing stats() call also skips the counter
        // updates. With no token, the previous stats are kept.
        fun refresh() { scope.launch { runCatching { device = deviceState(this@MainActivity); stats = TokenHolder.token?.let { ApiClient.api.stats() } ?: stats; tasks = NodeForegroundService.executedFragments; successfulTasks = NodeForegroundService.successfulFragments } } }
        fun save(next: ComputeSettings) {
            // Compared before `settings` is overwritten, or the change would never be seen.
            val languageChanged = next.language != settings.language
            settings = next
            scope.launch {
                store.setSettings(next)
                // Runs only after the settings write finishes, because recreate() discards this
                // in-memory state and the new activity reads settings back from the store.
                if (languageChanged) applyLanguage(next.language)
            }
        }
        fun start() { save(settings.copy(enabled = true)); NodeForegroundService.start(this); refresh() }
        fun stop() { save(settings.copy(enabled = false)); NodeForegroundService.stop(this); refresh() }
        // The token is cleared first, so the refresh inside stop() makes no authenticated call.
        fun logout() { TokenHolder.token = null; stop(); scope.launch { store.setSession(UserSession()) }; screen = Screen.AUTH }

        LaunchedEffect(Unit) {
            // first() takes a single snapshot and does not follow later store changes, so save()
            // also updates `settings` directly.
            settings = store.settings.first()
            val session = store.session.first()
            TokenHolder.token = session.token
            // Without a token, the locally running worker is stopped.
            if (session.token.isNullOrBlank()) AppContextHolder.stopLocal()
            screen = if (session.token.isNullOrBlank()) Screen.AUTH else Screen.DASHBOARD
            benchmark = LocalBenchmarkStore.load(this@MainActivity)
            refresh()
        }
        LaunchedEffect(Unit) {
            runCatching {
                // Any failure of the check is ignored, and `update` is set only when a newer build
                // is available.
                val check = ApiClient.api.update(BuildConfig.VERSION_CODE)
                if (AppUpdateManager.isAvailable(check)) update = check
            }
        }
        LaunchedEffect(screen) {
            // Keyed on `screen`, so leaving the dashboard cancels this loop. Every 15 s telemetry
            // is flushed before the refresh.
            if (screen == Screen.DASHBOARD) { refresh(); while (true) { delay(15_000); NodeForegroundService.flushTelemetry(); refresh() } }
        }

        val title = when (screen) {
            Screen.AUTH -> "Android Cloud"
            Screen.DASHBOARD -> "Worker"
            Screen.SETTINGS -> "Settings"
            Screen.WALLET -> "Wallet"
            Screen.HISTORY -> "History"
        }
        val availableUpdate = update
        if (availableUpdate != null) {
            // A required update cannot be dismissed, and neither can one that is downloading.
            AlertDialog(
                onDismissRequest = {
                    if (!availableUpdate.required && !downloadingUpdate) update = null
                },
                title = { Text(stringResource(R.string.update_title)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (availableUpdate.notes.isNotBlank()) Text(availableUpdate.notes)
                        if (updateMessage.isNullOrBlank()) {
                            Text(stringResource(R.string.update_install_hint))
                            Text(stringResource(R.string.update_signature_required))
                            Text(stringResource(R.string.update_warning))
                        } else Text(updateMessage.orEmpty())
                    }
                },
                confirmButton = {
                    Button(
                        enabled = !downloadingUpdate,
                        onClick = {
                            if (!AppUpdateManager.canInstall(this)) {
                                // The message stays visible, so the user can tap again after
                                // granting the permission in settings.
                                updateMessage = getString(R.string.update_unknown_sources)
                                AppUpdateManager.openUnknownSourcesSettings(this)
                            } else {
                                // Only a failure resets this flag, so after a successful install
                                // the dialog stays locked and shows the hash.
                                downloadingUpdate = true
                                updateMessage = getString(R.string.update_downloading)
                                scope.launch {
                                    runCatching { AppUpdateManager.downloadAndInstall(this@MainActivity, availableUpdate) }
                                        .onSuccess { sha -> updateMessage = "${getString(R.string.update_install_hint)}\nSHA-256: $sha" }
                                        .onFailure { failure ->
                                            downloadingUpdate = false
                                            updateMessage = failure.message ?: getString(R.string.status_error)
                                        }
                                }
                            }
                        },
                    ) { Text(if (downloadingUpdate) stringResource(R.string.update_downloading_action) else stringResource(R.string.action_update)) }
                },
                dismissButton = {
                    if (!availableUpdate.required && !downloadingUpdate)
                        TextButton(onClick = { update = null }) { Text(stringResource(R.string.action_later)) }
                },
            )
        }
        Scaffold(
            topBar = { MNTopBar(title) },
            bottomBar = { if (screen != Screen.AUTH) MNBottomBar(screen) { screen = it } },
            containerColor = mnBg,
        ) { padding ->
            Box(modifier = Modifier.padding(padding).fillMaxSize()) {
                when (screen) {
                    // The session is stored before the switch, so the dashboard appears only after
                    // the write completes.
                    Screen.AUTH -> AuthScreen(settings.serverUrl, { server -> scope.launch { store.setServer(server) }; screen = Screen.DASHBOARD }) { scope.launch { store.setSession(it); screen = Screen.DASHBOARD } }
                    Screen.DASHBOARD -> DashboardScreen(settings, device, stats, benchmark, tasks, successfulTasks, ::start, ::stop, ::refresh)
                    Screen.SETTINGS -> SettingsScreen(settings, device, ::save, ::logout)
                    Screen.WALLET -> WalletScreen(stats)
                    Screen.HISTORY -> HistoryScreen()
                }
            }
        }
    }

    fun applyLanguage(language: AppLanguage) {
        val locale = when (language) {
            // AUTO uses the process default locale at the time of the call.
            AppLanguage.AUTO -> Locale.getDefault()
            AppLanguage.ENGLISH -> Locale.ENGLISH
            AppLanguage.RUSSIAN -> Locale("ru")
        }
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION") resources.updateConfiguration(configuration, resources.displayMetrics)
        // The activity is rebuilt so that string resources reload for the new locale.
        recreate()
    }
}
