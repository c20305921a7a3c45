/*
 * Immutable rate snapshot: SOL price, credits per USD, fee percentages, minimums and project
 * wallet.
 */
package com.evnezo.network

data class SolanaRate(
    val sol_usd: Double,
    val credits_per_usd: Double,
    val deposit_fee_percent: Double,
    val withdraw_fee_percent: Double,
    val min_deposit_sol: Double,
    val min_withdraw_credits: Double,
    val project_solana_wallet: String,
)
