/*
 * History entry of string fields plus an optional transaction signature.
 */
package com.evnezo.network

data class SolanaHistoryItem(
    val created_at: String,
    val type: String,
    val amount: String,
    val status: String,
    val description: String,
    val tx_signature: String?
)
