/*
 * Immutable credit balances and totals; pending_credits and total_fees default to 0.0 when
 * omitted.
 */
package com.evnezo.network

data class SolanaStats(
    val available_credits: Double,
    val pending_credits: Double = 0.0,
    val reserved_credits: Double,
    val total_deposited: Double,
    val total_withdrawn: Double,
    val total_fees: Double = 0.0,
)
