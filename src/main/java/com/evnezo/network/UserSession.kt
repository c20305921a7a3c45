/*
 * Immutable login snapshot: flags default to false and token to null.
 */
package com.evnezo.network

data class UserSession(
    val loggedIn: Boolean = false,
    val admin: Boolean = false,
    val token: String? = null
)
