package com.evnezo.network

data class DeviceState(
    val battery: Int,
    val charging: Boolean,
    val connection: ConnectionType,
    val temperatureC: Float?,
    val thermalStatus: Int?
) {
    val wifi: Boolean get() = connection == ConnectionType.WIFI
    val connected: Boolean get() = connection != ConnectionType.NONE
    val temperatureLabel: String get() = when {
        thermalStatus == null -> "Unavailable"
        // Statuses of 3 and above, PowerManager's severe level and higher, show as high
        // temperature.
        thermalStatus >= 3 -> "High temperature"
        else -> "Normal"
    }
}
