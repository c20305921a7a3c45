/*
 * Immutable record of one withdrawal, with an optional transaction hash.
 */
package com.evnezo.network

data class WithdrawalHistoryItem(
    val id: Long,
    val amount: Double,
    val method: String,
    val wallet_address: String,
    val status: String,
    val tx_hash: String? = null,
    val created_at: String,
)
