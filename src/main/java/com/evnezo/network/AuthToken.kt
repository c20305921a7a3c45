package com.evnezo.network

/**
 * Answer of auth register and login: the session token sent back on later calls.
 */
data class AuthToken(val token: String)
