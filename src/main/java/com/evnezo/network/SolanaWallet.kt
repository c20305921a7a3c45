/*
 * Holds a single wallet string, which may be null.
 */
package com.evnezo.network

data class SolanaWallet(
    val solana_wallet: String?,
)
