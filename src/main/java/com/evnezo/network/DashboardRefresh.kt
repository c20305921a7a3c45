package com.evnezo.network

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads dashboard stats, unread chat count, human review attention count and device state in [scope]. */
internal fun refresh(
    scope: CoroutineScope,
    activity: MainActivity,
    statsState: MutableState<DashboardStats?>,
    chatUnreadState: MutableState<Int>,
    hrAttentionState: MutableState<Int>,
    deviceState: MutableState<DeviceState?>,
) {
    // Returns at once; the reload runs in the caller's scope.
    scope.launch {
        refreshDashboard(activity, statsState, chatUnreadState, hrAttentionState, deviceState)
    }
}

private suspend fun refreshDashboard(
    activity: MainActivity,
    stats: MutableState<DashboardStats?>,
    chatUnread: MutableState<Int>,
    humanReview: MutableState<Int>,
    device: MutableState<DeviceState?>,
) {
    // Each request is independent. A failed one leaves its previous value in place and does not
    // stop the others.
    runCatching {
        ApiClient.service.dashboardStats().data
    }.getOrNull()?.let { stats.value = it }

    runCatching {
        ApiClient.service.chatUnread().data
    }.getOrNull()?.let { chatUnread.value = it.unread }

    runCatching {
        ApiClient.service.humanReviewSubmissions().data
    }.getOrNull()?.let { rows ->
        // Submissions rejected by the client or disputed need the provider's attention.
        val attention = rows.count { it.status == "client_rejected" || it.status == "disputed" }
        humanReview.value = attention
    }
    // Device state is always re-read locally, even when every request above failed.
    device.value = deviceState(activity)
}
