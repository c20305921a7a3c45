package com.evnezo.network

/**
 * Sign-in and registration for AuthScreen: each call posts the email and password to NetworkApi
 * and hands back the session token, or throws with the server's refusal message.
 */
object EvneZoApi {
    suspend fun login(email: String, password: String): String =
        token(ApiClient.service.login(mapOf("email" to email, "password" to password)))

    suspend fun register(email: String, password: String): String =
        token(ApiClient.service.register(mapOf("email" to email, "password" to password)))

    private fun token(envelope: ApiEnvelope<AuthToken>): String =
        envelope.data?.token ?: throw IllegalStateException(envelope.error ?: "Sign-in failed")
}
