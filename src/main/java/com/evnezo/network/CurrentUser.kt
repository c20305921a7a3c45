/*
 * Immutable record of a user's id, email, role and status.
 */
package com.evnezo.network

data class CurrentUser(val id: Long, val email: String, val role: String, val status: String)
