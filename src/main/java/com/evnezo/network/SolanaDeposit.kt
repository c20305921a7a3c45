/*
 * Deposit record with amounts, status, creation time and optional signature.
 */
package com.evnezo.network

data class SolanaDeposit(
    val id: Long,
    val tx_signature: String?,
    val sol_amount: Double,
    val net_credits: Double,
    val status: String,
    val created_at: String
)
