package com.evnezo.network

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Settings screen: a scrollable column of network, load, safety, limit and
// category options, and language choices. Every change is passed on as an
// updated copy of the settings.
@Composable
private fun SettingsScreen(
    modifier: Modifier,
    settings: ComputeSettings,
    onSettingsChange: (ComputeSettings) -> Unit,
) {
    // Held at least 1 so the thread slider's range never ends below its start of 1.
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
        Choice(stringResource(R.string.wifi_only), settings.networkMode == NetworkMode.WIFI_ONLY) {
            onSettingsChange(settings.copy(networkMode = NetworkMode.WIFI_ONLY))
        }
        Choice(stringResource(R.string.mobile_data_allowed), settings.networkMode == NetworkMode.MOBILE_DATA_ALLOWED) {
            onSettingsChange(settings.copy(networkMode = NetworkMode.MOBILE_DATA_ALLOWED))
        }
        Choice(stringResource(R.string.any_network), settings.networkMode == NetworkMode.ANY_NETWORK) {
            onSettingsChange(settings.copy(networkMode = NetworkMode.ANY_NETWORK))
        }
        // The warning shows for both modes that allow mobile data, not only for any network.
        if (settings.networkMode != NetworkMode.WIFI_ONLY) {
            Text(stringResource(R.string.mobile_data_warning), color = MaterialTheme.colorScheme.error)
        }

        Text(stringResource(R.string.cpu_load), style = MaterialTheme.typography.titleMedium)
        Choice(stringResource(R.string.low_load), settings.loadLevel == LoadLevel.LOW) { onSettingsChange(settings.copy(loadLevel = LoadLevel.LOW)) }
        Choice(stringResource(R.string.medium_load), settings.loadLevel == LoadLevel.MEDIUM) { onSettingsChange(settings.copy(loadLevel = LoadLevel.MEDIUM)) }
        Choice(stringResource(R.string.high_load), settings.loadLevel == LoadLevel.HIGH) { onSettingsChange(settings.copy(loadLevel = LoadLevel.HIGH)) }
        Choice(stringResource(R.string.custom_load), settings.loadLevel == LoadLevel.CUSTOM) { onSettingsChange(settings.copy(loadLevel = LoadLevel.CUSTOM)) }
        // The thread slider is shown only for the custom level. customThreads is kept when another
        // level is picked.
        if (settings.loadLevel == LoadLevel.CUSTOM) {
            Text(stringResource(R.string.worker_threads, settings.customThreads, maxThreads))
            Slider(
                value = settings.customThreads.toFloat(),
                onValueChange = { onSettingsChange(settings.copy(customThreads = it.roundToInt())) },
                valueRange = 1f..maxThreads.toFloat(),
                steps = (maxThreads - 2).coerceAtLeast(0),
            )
        }

        Text(stringResource(R.string.safety), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.minimum_battery, settings.minBattery))
        // Six steps give 8 stops, ten percent apart: 20, 30, … 90.
        Slider(
            value = settings.minBattery.toFloat(),
            onValueChange = { onSettingsChange(settings.copy(minBattery = it.roundToInt())) },
            valueRange = 20f..90f,
            steps = 6,
        )
        SettingSwitch(stringResource(R.string.charging_only), settings.chargingOnly) { onSettingsChange(settings.copy(chargingOnly = it)) }
        SettingSwitch(stringResource(R.string.pause_high_temperature), settings.thermalPause) { onSettingsChange(settings.copy(thermalPause = it)) }
        Text(stringResource(R.string.safety_description), style = MaterialTheme.typography.bodySmall)

        Text(stringResource(R.string.worker_limits), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.max_tasks_per_day, settings.maxTasksPerDay))
        // 48 steps give 50 stops spaced 499/49 ≈ 10.18 apart. After rounding they read 1, 11, 21,
        // 32 and so on, not round tens.
        Slider(
            value = settings.maxTasksPerDay.toFloat(),
            onValueChange = { onSettingsChange(settings.copy(maxTasksPerDay = it.roundToInt())) },
            valueRange = 1f..500f,
            steps = 48,
        )
        Text(stringResource(R.string.max_traffic_per_day, settings.maxTrafficMbPerDay))
        // 198 steps give 200 stops spaced exactly 10 MB apart: 10, 20, … 2000.
        Slider(
            value = settings.maxTrafficMbPerDay.toFloat(),
            onValueChange = { onSettingsChange(settings.copy(maxTrafficMbPerDay = it.roundToInt())) },
            valueRange = 10f..2000f,
            steps = 198,
        )

        Text(stringResource(R.string.allowed_categories), style = MaterialTheme.typography.titleMedium)
        SettingSwitch(stringResource(R.string.category_website_checks), settings.websiteChecks) { onSettingsChange(settings.copy(websiteChecks = it)) }
        SettingSwitch(stringResource(R.string.category_screenshots), settings.screenshots) { onSettingsChange(settings.copy(screenshots = it)) }
        SettingSwitch(stringResource(R.string.category_performance_tests), settings.performanceTests) { onSettingsChange(settings.copy(performanceTests = it)) }
        SettingSwitch(stringResource(R.string.category_scheduled_checks), settings.scheduledChecks) { onSettingsChange(settings.copy(scheduledChecks = it)) }
        SettingSwitch(stringResource(R.string.category_manual_apk_tests), settings.manualApkTests) { onSettingsChange(settings.copy(manualApkTests = it)) }
        Text(stringResource(R.string.manual_apk_notice), style = MaterialTheme.typography.bodySmall)

        Text(stringResource(R.string.language), style = MaterialTheme.typography.titleMedium)
        Choice(stringResource(R.string.language_auto), settings.language == AppLanguage.AUTO) { onSettingsChange(settings.copy(language = AppLanguage.AUTO)) }
        Choice(stringResource(R.string.language_english), settings.language == AppLanguage.ENGLISH) { onSettingsChange(settings.copy(language = AppLanguage.ENGLISH)) }
        Choice(stringResource(R.string.language_russian), settings.language == AppLanguage.RUSSIAN) { onSettingsChange(settings.copy(language = AppLanguage.RUSSIAN)) }
    }
}
