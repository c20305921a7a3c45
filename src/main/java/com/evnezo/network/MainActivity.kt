/*
 * Runs the app's single activity and its Compose screens for sign-in, the worker dashboard,
 * settings, wallet and history. onCreate stores the application context, asks for notification
 * permission on API 33 and above, and applies the stored language before any UI is built. App()
 * creates the shared MutableState holders and passes them to the startup, dashboard refresh,
 * update and screen-content helpers, which write their results back into those holders.
 * DashboardScreen and SettingsScreen show the values they are given and report actions through
 * callbacks, and settings changes go out as edited copies of ComputeSettings. WalletScreen loads
 * its own balances, rate and history, and previews a withdrawal in SOL from the typed amount.
 */
package com.evnezo.network

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Hosts the whole UI in one Compose tree and swaps screens through state, not through further
 * activities.
 */
class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initialiser because an activity-result launcher must be registered
     * before the activity starts. The empty callback means a grant or a refusal is ignored here.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, before the settings read and the composition below, so anything that reads
        // the holder during those steps finds it set.
        AppContextHolder.context = applicationContext
        // POST_NOTIFICATIONS is a runtime permission only from API 33. This line runs on every
        // onCreate, including each recreate() triggered by applyLanguage.
        if (Build.VERSION.SDK_INT >= 33) notificationPermission.launch("android.permission.POST_NOTIFICATIONS")
        // Runs before setContent so the first composition already uses the stored language.
        setLocale(runBlocking { SettingsStore(this@MainActivity).get().language })
        // App() is composed inside MobileNodeTheme, so every screen below picks up the app theme.
        setContent { MobileNodeTheme { App() } }
    }

    /**
     * Root composable that owns all cross-screen state, starts the background effects, shows the
     * update dialog when one is pending, and lays out the top bar, bottom navigation and current
     * screen.
     */
    @Composable
    fun App() {
        // Coroutines launched from this scope are cancelled when App() leaves composition, which
        // also covers a pending update download.
        val scope = rememberCoroutineScope()
        // remember keeps one store per composition, separate from the short-lived instance
        // onCreate uses to read the language.
        val store = remember { SettingsStore(this) }
        // The holders are kept alongside the delegates so the startup, refresh, start/stop and
        // update pieces can write results back into this screen's state.
        val settingsState = remember { mutableStateOf(ComputeSettings()) }
        // Filled synchronously on the first composition, so the dashboard has device data before
        // any refresh has run.
        val deviceState = remember { mutableStateOf<DeviceState?>(deviceState(this)) }
        // rememberSaveable keeps the current screen through configuration changes and through
        // recreate(), so only a fresh launch starts on AUTH.
        val screenState = rememberSaveable { mutableStateOf(Screen.AUTH) }
        var screen by screenState
        // Null until the first answer; the dashboard shows emptyStats until then.
        val statsState = remember { mutableStateOf<DashboardStats?>(null) }
        // Both counters start at 0, and the dashboard shows its red badges only while a value is
        // above 0.
        val chatUnreadState = remember { mutableStateOf(0) }
        val hrAttentionState = remember { mutableStateOf(0) }
        // Null means no benchmark has been saved, and in that state the dashboard keeps Start Node
        // disabled.
        val benchmarkState = remember { mutableStateOf<LocalBenchmark?>(null) }
        // A non-null value is what makes the update dialog appear below.
        val updateState = remember { mutableStateOf<AppUpdateInfo?>(null) }
        var update by updateState
        val updateMessageState = remember { mutableStateOf<String?>(null) }
        var updateMessage by updateMessageState
        // While true, the dialog's confirm button is disabled and an optional update cannot be
        // dismissed.
        val downloadingUpdateState = remember { mutableStateOf(false) }
        var downloadingUpdate by downloadingUpdateState

        // Keyed on Unit, so it runs once when App() enters composition and is not restarted by
        // recomposition.
        LaunchedEffect(Unit) {
            loadAppStartup(store, settingsState, benchmarkState, this@MainActivity, screenState, scope, statsState, chatUnreadState, hrAttentionState, deviceState)
        }
        // A separate effect, so the update check runs alongside startup loading and does not wait
        // for it.
        LaunchedEffect(Unit) {
            // Any failure of the check is ignored, and `update` is kept only when a newer build
            // is available.
            checkForAppUpdate(updateState)
            // The comparison with true clears the value in both failure cases. If the check left
            // it null, it stays null. If it returned info that isAvailable rejects, it becomes
            // null, so no dialog is shown.
            if (update?.let { AppUpdateManager.isAvailable(it) } != true) update = null
        }
        // Every change of screen cancels the old effect and starts a new one with the same
        // holders.
        LaunchedEffect(screen) {
            // Keyed on `screen`, so leaving the dashboard cancels this loop.
            refreshWhileOnDashboard(scope, this@MainActivity, screenState, statsState, chatUnreadState, hrAttentionState, deviceState)
        }

        // The titles are literal English strings, so they do not follow the language setting. As a
        // when expression this must be exhaustive, so any new Screen value needs a title here.
        val title = when (screen) {
            Screen.AUTH -> "Android Cloud"
            Screen.DASHBOARD -> "Worker"
            Screen.SETTINGS -> "Settings"
            Screen.WALLET -> "Wallet"
            Screen.HISTORY -> "History"
        }
        // update is a delegated property and cannot be smart-cast. Copying it to a val gives a
        // non-null value that the dialog lambdas can use.
        val availableUpdate = update
        if (availableUpdate != null) {
            // Dismissing through the back button or outside the dialog only clears an update that
            // is not required and not currently downloading.
            AlertDialog(
                onDismissRequest = {
                    if (!availableUpdate.required && !downloadingUpdate) update = null
                },
                title = { Text(stringResource(R.string.update_title)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Blank release notes are skipped rather than shown as an empty line.
                        if (availableUpdate.releaseNotes.isNotBlank()) Text(availableUpdate.releaseNotes)
                        // With no message set, the three install hints are shown. Once a message
                        // exists, it replaces all of them.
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
                                // The download is not started on this path. After enabling unknown
                                // sources in system settings, the user has to press the button
                                // again.
                                updateMessage = getString(R.string.update_unknown_sources)
                                AppUpdateManager.openUnknownSourcesSettings(this)
                            } else {
                                // downloadAndInstall resets this flag when it ends and shows its
                                // outcome in the message.
                                downloadingUpdate = true
                                // Set before the launch, so the dialog shows the downloading text
                                // in the same frame as the click.
                                updateMessage = getString(R.string.update_downloading)
                                // The holders are passed in so that downloadAndInstall can report
                                // progress, clear the update and reset the downloading flag from
                                // inside the coroutine.
                                scope.launch { downloadAndInstall(this@MainActivity, availableUpdate, updateMessageState, updateState, downloadingUpdateState) }
                            }
                        },
                    ) { UpdateButtonLabel(downloadingUpdateState) }
                },
                dismissButton = { UpdateDismissButton(availableUpdate, downloadingUpdateState, updateState) },
            )
        }
        // The bottom navigation is hidden on AUTH, so a signed-out user cannot switch screens from
        // the bar.
        Scaffold(
            topBar = { MNTopBar(title) },
            bottomBar = { if (screen != Screen.AUTH) WorkerNavigation(screen) { screen = it } },
            containerColor = mnBg,
        ) { padding ->
            // Called through the class's own composable invoke; handed over as a plain lambda
            // value, the class would lack the composer parameters.
            MainScreenContent(scope, store, screenState, this, statsState, chatUnreadState, hrAttentionState, deviceState, settingsState, benchmarkState)(padding)
        }
    }

    /**
     * onCreate reapplies the language it reads from SettingsStore. The new language therefore has
     * to be in the store by the time recreate() runs, or the recreated activity goes back to the
     * old one.
     */
    fun applyLanguage(language: AppLanguage) {
        setLocale(language)
        recreate()
    }

    /**
     * AUTO uses the JVM default locale, and the other two values pin English or Russian.
     */
    private fun setLocale(language: AppLanguage) {
        val locale = when (language) {
            AppLanguage.AUTO -> Locale.getDefault()
            AppLanguage.ENGLISH -> Locale.ENGLISH
            AppLanguage.RUSSIAN -> Locale("ru")
        }
        // Works on a copy, so the live configuration is changed only through updateConfiguration.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        // Changes this activity's resources in place. Because onCreate calls it before setContent,
        // the first stringResource lookups already use the new locale.
        @Suppress("DEPRECATION") resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}

// The dashboard screen's layout: the node status card, the earnings and task stat rows,
// the device benchmark and status cards, and the action buttons.
@Composable
internal fun DashboardScreen(
    modifier: Modifier,
    settings: ComputeSettings,
    device: DeviceState,
    stats: DashboardStats,
    benchmark: LocalBenchmark?,
    chatUnread: Int,
    hrAttention: Int,
    onSaveBenchmark: (LocalBenchmark) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onTasksClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onWalletClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onHrClick: () -> Unit,
    onChatClick: () -> Unit,
    onHelpClick: () -> Unit
) {
    // Needed only as the argument to BenchmarkRunner.run in the button handler.
    val context = LocalContext.current
    // Holds the message of the last failed benchmark run. Being a plain remember, it is lost when
    // the dashboard leaves composition.
    var benchmarkError by remember { mutableStateOf<String?>(null) }
    // Padding is applied before verticalScroll, so the 20 dp inset stays fixed and only the
    // content inside it scrolls.
    Column(modifier = modifier.fillMaxSize().background(mnBg).padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Card(modifier = Modifier.fillMaxWidth(), colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
            Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(R.drawable.mobilenode_mark), contentDescription = null, modifier = Modifier.size(44.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.safe_compute), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                    // Literal English text whose colour switches between success and muted
                    // according to settings.enabled.
                    Text(if (settings.enabled) "Online worker node" else "Paused worker node", style = MaterialTheme.typography.bodyMedium, color = if (settings.enabled) mnSuccess else mnMuted)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // String.format without a locale uses the JVM default locale, so a balance of 12.5
            // shows as 12.50, or as 12,50 where that locale uses a comma.
            StatCard(stringResource(R.string.credits), String.format("%.2f", stats.balance), Modifier.weight(1f))
            StatCard(stringResource(R.string.pending_balance), String.format("%.2f", stats.pending_balance), Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Task counts are shown as plain integers with no grouping separators.
            StatCard(stringResource(R.string.completed), stats.completed_tasks.toString(), Modifier.weight(1f))
            StatCard(stringResource(R.string.active), stats.active_tasks.toString(), Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard(stringResource(R.string.today_earnings), String.format("%.2f", stats.today_earnings), Modifier.weight(1f))
            StatCard(stringResource(R.string.month_earnings), String.format("%.2f", stats.month_earnings), Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard(stringResource(R.string.queue), stats.queued_tasks.toString(), Modifier.weight(1f))
            // One decimal place, so a rating of 4.26 is shown as 4.3.
            StatCard(stringResource(R.string.device_rating), String.format("%.1f", stats.device_rating), Modifier.weight(1f))
        }
        Card(colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Device benchmark", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The run button is offered only while no benchmark exists. Once one is saved, the
                // card shows its summary and cannot be run again from here.
                if (benchmark == null) {
                    Text("Benchmark is required before joining the node network.", color = mnMuted)
                    Button(
                        onClick = {
                            try {
                                // The benchmark runs synchronously inside the click handler. The
                                // result is only handed to onSaveBenchmark, and this card changes
                                // only when the caller passes it back in as benchmark.
                                onSaveBenchmark(BenchmarkRunner.run(context))
                            } catch (e: Throwable) {
                                // Throwable is caught, so errors are captured as well as
                                // exceptions. A null message leaves benchmarkError null, and then
                                // no error text appears.
                                benchmarkError = e.message
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(46.dp)
                    ) { Text("Run local benchmark") }
                } else {
                    Text("Verified locally · ${benchmark.cpuCores} cores · ${benchmark.availableRamMb} MB RAM", color = mnMuted)
                }
                benchmarkError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        Card(colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(if (settings.enabled) "Node is running" else "Node is stopped", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // connection.name is the enum constant's name. When temperatureC is null, the text
                // falls back to temperatureLabel, so for example 38 shows as 38°C.
                Text("Battery ${device.battery}% · ${device.connection.name} · ${device.temperatureC?.let { "$it°C" } ?: device.temperatureLabel}", color = mnMuted)
                // The thread count comes from settings.workerThreads(), so it follows whatever the
                // load level there resolves to.
                Text("Load: ${settings.workerThreads()} threads", color = mnMuted)
            }
        }
        // Only one of the two buttons is shown at a time. Start is disabled until a benchmark
        // exists, which matches the message in the benchmark card.
        if (settings.enabled) {
            Button(onClick = onStop, modifier = Modifier.fillMaxWidth().height(48.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text("Stop Node")
            }
        } else {
            Button(onClick = onStart, modifier = Modifier.fillMaxWidth().height(48.dp), enabled = benchmark != null) {
                Text("Start Node")
            }
        }
        Button(onClick = onHrClick, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text(stringResource(R.string.hr_entrance_title), fontWeight = FontWeight.ExtraBold)
        }
        // This second, red button appears only while hrAttention is above 0. It calls the same
        // onHrClick as the button above it.
        if (hrAttention > 0) {
            Button(onClick = onHrClick, modifier = Modifier.fillMaxWidth().height(48.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text("! ${stringResource(R.string.hr_rejected_disputes)} · ${stringResource(R.string.hr_rejected_count, hrAttention)}", fontWeight = FontWeight.ExtraBold)
            }
        }
        // The chat button turns to the error colour whenever there are unread messages.
        Button(
            onClick = onChatClick,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = if (chatUnread > 0) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error) else ButtonDefaults.buttonColors()
        ) {
            // The if expression is the right-hand operand of the plus sign. With 3 unread, the
            // label reads as the chat title followed by " ! " and the unread text for 3. With 0,
            // nothing is appended.
            Text(stringResource(R.string.chat_title) + if (chatUnread > 0) " ! ${stringResource(R.string.chat_unread, chatUnread)}" else "", fontWeight = FontWeight.ExtraBold)
        }
        // The Tasks label is literal English, unlike the help label below it, which comes from
        // resources.
        OutlinedButton(onClick = onTasksClick, modifier = Modifier.fillMaxWidth(), border = mobileNodeCardBorder()) { Text("Tasks") }
        OutlinedButton(onClick = onHelpClick, modifier = Modifier.fillMaxWidth(), border = mobileNodeCardBorder()) { Text(stringResource(R.string.help_menu_title)) }
    }
}

// Settings screen: a scrollable column of network, load, safety, limit and
// category options, and language choices. Every change is passed on as an
// updated copy of the settings.
@Composable
internal fun SettingsScreen(
    modifier: Modifier,
    settings: ComputeSettings,
    onSettingsChange: (ComputeSettings) -> Unit,
    onLogout: () -> Unit,
) {
    // Read on every recomposition. coerceAtLeast keeps the value at 1 or more for the slider range
    // below.
    val maxThreads = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(mnBg)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.network), style = MaterialTheme.typography.titleMedium)
        // Each choice replaces only networkMode, and the caller decides what to do with the copy.
        Choice(stringResource(R.string.wifi_only), settings.networkMode == NetworkMode.WIFI_ONLY) {
            onSettingsChange(settings.copy(networkMode = NetworkMode.WIFI_ONLY))
        }
        Choice(stringResource(R.string.mobile_data_allowed), settings.networkMode == NetworkMode.MOBILE_DATA_ALLOWED) {
            onSettingsChange(settings.copy(networkMode = NetworkMode.MOBILE_DATA_ALLOWED))
        }
        Choice(stringResource(R.string.any_network), settings.networkMode == NetworkMode.ANY_NETWORK) {
            onSettingsChange(settings.copy(networkMode = NetworkMode.ANY_NETWORK))
        }
        // The warning is shown for both mobile data and any network.
        if (settings.networkMode != NetworkMode.WIFI_ONLY) {
            Text(stringResource(R.string.mobile_data_warning), color = MaterialTheme.colorScheme.error)
        }

        Text(stringResource(R.string.cpu_load), style = MaterialTheme.typography.titleMedium)
        // Choosing a level only changes loadLevel, so customThreads keeps its value for when
        // CUSTOM is chosen again.
        Choice(stringResource(R.string.low_load), settings.loadLevel == LoadLevel.LOW) { onSettingsChange(settings.copy(loadLevel = LoadLevel.LOW)) }
        Choice(stringResource(R.string.medium_load), settings.loadLevel == LoadLevel.MEDIUM) { onSettingsChange(settings.copy(loadLevel = LoadLevel.MEDIUM)) }
        Choice(stringResource(R.string.high_load), settings.loadLevel == LoadLevel.HIGH) { onSettingsChange(settings.copy(loadLevel = LoadLevel.HIGH)) }
        Choice(stringResource(R.string.custom_load), settings.loadLevel == LoadLevel.CUSTOM) { onSettingsChange(settings.copy(loadLevel = LoadLevel.CUSTOM)) }
        // The thread slider exists only while CUSTOM is selected.
        if (settings.loadLevel == LoadLevel.CUSTOM) {
            Text(stringResource(R.string.worker_threads, settings.customThreads, maxThreads))
            // A Slider with range 1 to max and max minus 2 steps stops at every whole number. For
            // 8 cores that means 6 steps and 8 stops, from 1 to 8. roundToInt turns the float back
            // into a thread count.
            Slider(
                value = settings.customThreads.toFloat(),
                onValueChange = { onSettingsChange(settings.copy(customThreads = it.roundToInt())) },
                valueRange = 1f..maxThreads.toFloat(),
                steps = (maxThreads - 2).coerceAtLeast(0),
            )
        }

        Text(stringResource(R.string.safety), style = MaterialTheme.typography.titleMedium)
        // The label shows the stored minBattery value, which is the same value the slider below is
        // set from.
        Text(stringResource(R.string.minimum_battery, settings.minBattery))
        // A range of 20 to 90 with 6 steps gives 8 stops, 10 apart: 20, 30 and so on up to 90.
        Slider(
            value = settings.minBattery.toFloat(),
            onValueChange = { onSettingsChange(settings.copy(minBattery = it.roundToInt())) },
            valueRange = 20f..90f,
            steps = 6,
        )
        // Each switch writes back its own Boolean through copy(), and the other fields are kept.
        SettingSwitch(stringResource(R.string.charging_only), settings.chargingOnly) { onSettingsChange(settings.copy(chargingOnly = it)) }
        SettingSwitch(stringResource(R.string.pause_high_temperature), settings.thermalPause) { onSettingsChange(settings.copy(thermalPause = it)) }
        Text(stringResource(R.string.safety_description), style = MaterialTheme.typography.bodySmall)

        Text(stringResource(R.string.worker_limits), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.max_tasks_per_day, settings.maxTasksPerDay))
        // A range of 1 to 500 with 48 steps gives 50 stops about 10.18 apart. After rounding, the
        // values are 1, 11, 21 and so on, ending at 500.
        Slider(
            value = settings.maxTasksPerDay.toFloat(),
            onValueChange = { onSettingsChange(settings.copy(maxTasksPerDay = it.roundToInt())) },
            valueRange = 1f..500f,
            steps = 48,
        )
        Text(stringResource(R.string.max_traffic_per_day, settings.maxTrafficMbPerDay))
        // A range of 10 to 2000 with 198 steps gives 200 stops exactly 10 MB apart: 10, 20 and so
        // on up to 2000.
        Slider(
            value = settings.maxTrafficMbPerDay.toFloat(),
            onValueChange = { onSettingsChange(settings.copy(maxTrafficMbPerDay = it.roundToInt())) },
            valueRange = 10f..2000f,
            steps = 198,
        )

        Text(stringResource(R.string.allowed_categories), style = MaterialTheme.typography.titleMedium)
        // The category switches are independent of each other, so all of them can be off at once.
        SettingSwitch(stringResource(R.string.category_website_checks), settings.websiteChecks) { onSettingsChange(settings.copy(websiteChecks = it)) }
        SettingSwitch(stringResource(R.string.category_screenshots), settings.screenshots) { onSettingsChange(settings.copy(screenshots = it)) }
        SettingSwitch(stringResource(R.string.category_performance_tests), settings.performanceTests) { onSettingsChange(settings.copy(performanceTests = it)) }
        SettingSwitch(stringResource(R.string.category_scheduled_checks), settings.scheduledChecks) { onSettingsChange(settings.copy(scheduledChecks = it)) }
        SettingSwitch(stringResource(R.string.category_manual_apk_tests), settings.manualApkTests) { onSettingsChange(settings.copy(manualApkTests = it)) }
        Text(stringResource(R.string.manual_apk_notice), style = MaterialTheme.typography.bodySmall)

        // Choosing a language here only passes the copy on, and nothing in this screen changes the
        // locale.
        Text(stringResource(R.string.language), style = MaterialTheme.typography.titleMedium)
        Choice(stringResource(R.string.language_auto), settings.language == AppLanguage.AUTO) { onSettingsChange(settings.copy(language = AppLanguage.AUTO)) }
        Choice(stringResource(R.string.language_english), settings.language == AppLanguage.ENGLISH) { onSettingsChange(settings.copy(language = AppLanguage.ENGLISH)) }
        Choice(stringResource(R.string.language_russian), settings.language == AppLanguage.RUSSIAN) { onSettingsChange(settings.copy(language = AppLanguage.RUSSIAN)) }

        // The sign-out action is handed straight to the caller, and this screen keeps no session
        // state.
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), border = mobileNodeCardBorder()) { Text(stringResource(R.string.sign_out)) }
    }
}

// Settings-screen callbacks that each pass a copy of the compute settings
// with one field changed to the given function.
private fun setNetworkModeWifiOnly(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    // The incoming settings object is left as it is. The callback receives a new instance made by
    // copy().
    function(settings.copy(networkMode = NetworkMode.WIFI_ONLY))
}

private fun setNetworkModeMobileData(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(networkMode = NetworkMode.MOBILE_DATA_ALLOWED))
}

private fun setNetworkModeAnyNetwork(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(networkMode = NetworkMode.ANY_NETWORK))
}

/**
 * Like the load choices on the settings screen, this changes only loadLevel and keeps
 * customThreads.
 */
private fun setLoadLevelLow(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(loadLevel = LoadLevel.LOW))
}

private fun setLoadLevelMedium(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(loadLevel = LoadLevel.MEDIUM))
}

private fun setLoadLevelHigh(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(loadLevel = LoadLevel.HIGH))
}

private fun setLoadLevelCustom(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(loadLevel = LoadLevel.CUSTOM))
}

/**
 * These three pass the changed language on, and none of them applies the locale itself.
 */
private fun setLanguageAuto(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(language = AppLanguage.AUTO))
}

private fun setLanguageEnglish(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(language = AppLanguage.ENGLISH))
}

private fun setLanguageRussian(function: (ComputeSettings) -> Unit, settings: ComputeSettings) {
    function(settings.copy(language = AppLanguage.RUSSIAN))
}

// Wallet screen: the balance cards, the withdrawal form with its calculation,
// and the withdrawal history list.
@Composable
internal fun WalletScreen(modifier: Modifier) {
    // Used by refresh and onWithdrawClick, and cancelled when the wallet screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The MutableState holders are kept alongside the delegates so refresh and
    // onWithdrawClick can write results back into this screen's state.
    val statsState = remember { mutableStateOf<SolanaStats?>(null) }
    val stats by statsState
    val rateState = remember { mutableStateOf<SolanaRate?>(null) }
    val solanaRate by rateState
    val historyState = remember { mutableStateOf(listOf<WithdrawalHistoryItem>()) }
    val history by historyState
    // Address and amount are kept as raw text. The amount is parsed again on each recomposition
    // for the preview.
    val addressState = remember { mutableStateOf("") }
    var address by addressState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // Resolved here because stringResource is composable and cannot be called from inside the
    // click handler that needs these texts.
    val invalid = stringResource(R.string.withdraw_invalid)
    val created = stringResource(R.string.withdraw_created)
    // Loads balances, rate and history once on entering the screen. The Refresh button at the
    // bottom repeats the same call.
    LaunchedEffect(Unit) { refresh(scope, statsState, rateState, historyState, messageState) }
    Column(modifier.fillMaxSize().background(mnBg).padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An em dash stands in both while stats is null and when the field itself is null.
        StatCard(stringResource(R.string.available_credits), stats?.available_credits?.toString() ?: "—", Modifier.fillMaxWidth())
        StatCard(stringResource(R.string.pending_credits), stats?.pending_credits?.toString() ?: "—", Modifier.fillMaxWidth())
        StatCard(stringResource(R.string.lifetime_earnings), stats?.total_deposited?.toString() ?: "—", Modifier.fillMaxWidth())
        Text(stringResource(R.string.withdraw_request), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.withdraw_pending), style = MaterialTheme.typography.bodySmall)
        val amountValue = amount.toDoubleOrNull()
        val minWithdrawCredits = solanaRate?.min_withdraw_credits
        // Credits are converted to USD and then to SOL, and the division runs only when both rates
        // are above zero. For example, 1000 credits at 100 credits per USD and 150 USD per SOL
        // gives 10 USD, or about 0.06666667 SOL.
        val grossSolAmount = if (amountValue != null && solanaRate != null && solanaRate!!.sol_usd > 0.0 && solanaRate!!.credits_per_usd > 0.0) {
            amountValue / solanaRate!!.credits_per_usd / solanaRate!!.sol_usd
        } else null
        // A missing fee percent counts as 0. Continuing the example, a 2.5% fee on 0.06666667 SOL
        // is 0.00166667 SOL.
        val feeSolAmount = grossSolAmount?.let { it * ((solanaRate?.withdraw_fee_percent ?: 0.0) / 100.0) }
        // Net is gross minus fee, which is 0.06500000 SOL in the example. It is null whenever
        // gross could not be computed.
        val netSolAmount = if (grossSolAmount != null && feeSolAmount != null) grossSolAmount - feeSolAmount else null
        // Until the rate has loaded, a loading text stands in for the minimum amount.
        Text(
            minWithdrawCredits?.let { "Minimum withdrawal: %.2f credits".format(it) } ?: "Loading SOL withdrawal settings…",
            style = MaterialTheme.typography.bodySmall
        )
        solanaRate?.let { rate ->
            Text("Current rate: 1 SOL = $%.2f · %.2f credits / USD".format(rate.sol_usd, rate.credits_per_usd), style = MaterialTheme.typography.bodySmall)
        }
        // Shown only when a net amount exists, so the non-null assertion on solanaRate holds
        // inside this block.
        netSolAmount?.let { net ->
            Text(
                "Calculation: %.8f SOL − %.8f SOL fee (%.2f%%) = %.8f SOL to send".format(grossSolAmount, feeSolAmount, solanaRate!!.withdraw_fee_percent, net),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Solana wallet address") }, colors = mobileNodeTextFieldColors())
        // A free-text field with no numeric keyboard, so any text can be typed and only the parse
        // above interprets it.
        OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), label = { Text("Amount in credits") }, colors = mobileNodeTextFieldColors())
        Text("Payout currency: SOL", style = MaterialTheme.typography.bodyMedium)
        // The button is always enabled. Checks against the minimum, which can still be null while
        // loading, happen in onWithdrawClick, which also writes the outcome to messageState.
        Button({
            onWithdrawClick(minWithdrawCredits, invalid, scope, amountState, addressState, messageState, created, statsState, rateState, historyState)
        }, Modifier.fillMaxWidth()) {
            Text("Submit SOL withdrawal")
        }
        // Any message, including the created text, is drawn in the error colour.
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Text(stringResource(R.string.withdrawal_history), style = MaterialTheme.typography.titleMedium)
        // Drawn in the order the list holds. created_at is shown as the raw string it arrives as.
        history.forEach { item ->
            Card(Modifier.fillMaxWidth(), colors = mobileNodeCardColors(), border = mobileNodeCardBorder()) {
                Column(Modifier.padding(12.dp)) {
                    // method is upper-cased only for display.
                    Text("${item.amount} credits · ${item.method.uppercase()}", fontWeight = FontWeight.Bold)
                    Text(item.status, color = mnMuted)
                    Text(item.created_at, color = mnMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Uses the same refresh call as the launch effect, with the same holders.
        OutlinedButton({ refresh(scope, statsState, rateState, historyState, messageState) }, Modifier.fillMaxWidth(), border = mobileNodeCardBorder()) {
            Text("Refresh")
        }
    }
}

/**
 * Only the RadioButton reacts to taps. The row and its text do not call onSelect.
 */
@Composable
private fun Choice(text: String, selected: Boolean, onSelect: () -> Unit) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(text); RadioButton(selected, onSelect) }

/**
 * Only the Switch toggles the value, and tapping the text does nothing.
 */
@Composable
private fun SettingSwitch(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(text); Switch(checked, onCheckedChange) }

// Outlined text field colours in the app's palette; everything not set keeps the Material default.
@Composable
internal fun mobileNodeTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = mnText,
    unfocusedTextColor = mnText,
    focusedContainerColor = mnPanel2,
    unfocusedContainerColor = mnPanel2,
    cursorColor = mnAccent,
    focusedBorderColor = mnAccent,
    unfocusedBorderColor = mnLine,
    focusedLabelColor = mnAccent,
    unfocusedLabelColor = mnMuted
)

/**
 * Top bar of the main screen: the title App() works out for the current screen, on the panel
 * colour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MNTopBar(title: String) = TopAppBar(
    title = { Text(title, fontWeight = FontWeight.ExtraBold) },
    colors = TopAppBarDefaults.topAppBarColors(containerColor = mnPanel, titleContentColor = mnText),
)
