/*
 * Keeps one process-wide token in a mutable property; setToken replaces it.
 */
package com.evnezo.network

object TokenHolder {
    var token: String? = null

    @JvmName("assignToken")
    fun setToken(value: String?) {
        token = value
    }
}
