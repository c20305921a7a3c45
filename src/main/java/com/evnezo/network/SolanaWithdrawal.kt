/*
 * Immutable withdrawal record: credits requested, SOL to send, fee, status text, optional
 * transaction signature.
 */
package com.evnezo.network

data class SolanaWithdrawal(
    val id: Long,
    val user_wallet: String,
    val credits_requested: Double,
    val sol_to_send: Double,
    val fee_sol: Double,
    val status: String,
    val tx_signature: String?,
    val created_at: String,
)
