/*
 * Holds the amount, method and wallet address for one withdrawal request.
 */
package com.evnezo.network

data class WithdrawalRequest(
    val amount: Double,
    val method: String,
    val wallet_address: String
)
