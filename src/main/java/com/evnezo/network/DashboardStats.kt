/*
 * Immutable dashboard figures; when omitted, the earnings and pending balance default to 0.0 and
 * the device rating to 50.0.
 */
package com.evnezo.network

data class DashboardStats(
    val balance: Double,
    val completed_tasks: Int,
    val active_tasks: Int,
    val queued_tasks: Int,
    val runtime_seconds: Long,
    val last_activity: String?,
    val today_earnings: Double = 0.0,
    val month_earnings: Double = 0.0,
    val lifetime_earnings: Double = 0.0,
    val device_rating: Double = 50.0,
    val pending_balance: Double = 0.0,
)
