/*
 * Reads battery, network and thermal state from the Android system and combines them into one
 * immutable DeviceState snapshot. deviceState gathers each value separately, falling back to
 * defaults when a source is missing, and the class's computed properties turn the raw connection
 * and thermal values into flags and a display label.
 */
package com.evnezo.network

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

data class DeviceState(
    val battery: Int,
    val charging: Boolean,
    val connection: ConnectionType,
    val temperatureC: Float?,
    val thermalStatus: Int?
) {
    val wifi: Boolean get() = connection == ConnectionType.WIFI
    val connected: Boolean get() = connection != ConnectionType.NONE
    /**
     * A null status, which is what pre-Q devices get, reads Unavailable; 3 or above reads High
     * temperature; lower values read Normal.
     */
    val temperatureLabel: String get() = when {
        thermalStatus == null -> "Unavailable"
        thermalStatus >= 3 -> "High temperature"
        else -> "Normal"
    }
}

fun deviceState(context: Context): DeviceState = with(context) {
    // Passing a null receiver returns the last sticky battery broadcast without subscribing, and
    // the result may be null.
    val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
    val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
    // When there is no battery intent, status is null, which matches neither constant, so charging
    // is false.
    val charging = status in listOf(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL)

    val connectivity = getSystemService(ConnectivityManager::class.java)
    val caps = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
    // Wi-Fi is tested before cellular, so a network that reports both transports counts as WIFI.
    val connection = when {
        caps == null -> ConnectionType.NONE
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
        else -> ConnectionType.OTHER
    }

    val thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        getSystemService(PowerManager::class.java).currentThermalStatus
    } else null
    // Battery temperature is reported in tenths of a degree Celsius
    val temperature = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        ?.takeIf { it != Int.MIN_VALUE }
        ?.div(10f)

    // Level is scaled to a percentage with integer division, for example 45 of 50 gives 90; a
    // missing level gives 0.
    DeviceState(if (level >= 0) level * 100 / scale else 0, charging, connection, temperature, thermalStatus)
}
