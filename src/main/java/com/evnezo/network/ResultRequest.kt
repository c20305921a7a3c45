/*
 * Request holding a chunk id, result data and elapsed milliseconds.
 */
package com.evnezo.network

data class ResultRequest(
    val chunk_id: Long,
    val result_data: String,
    val elapsed_ms: Long
)
