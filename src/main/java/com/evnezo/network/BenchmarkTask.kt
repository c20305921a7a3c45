/*
 * Gives a benchmark type as free text plus the number of iterations.
 */
package com.evnezo.network

data class BenchmarkTask(
    val type: String,
    val iterations: Int
)
