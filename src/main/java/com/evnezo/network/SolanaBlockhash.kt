/*
 * One-field data class wrapping a blockhash string.
 */
package com.evnezo.network

data class SolanaBlockhash(val blockhash: String)
