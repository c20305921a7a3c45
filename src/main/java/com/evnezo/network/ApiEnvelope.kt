/*
 * Generic response wrapper with an optional payload and an optional error string.
 */
package com.evnezo.network

data class ApiEnvelope<T>(
    val data: T? = null,
    val error: String? = null
)
