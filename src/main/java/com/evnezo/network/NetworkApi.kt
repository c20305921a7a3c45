/*
 * Declares the app's HTTP endpoints as a Retrofit interface of suspend functions, each returning
 * an ApiEnvelope around a typed payload or a loose map. Relative paths resolve against the
 * client's base URL: with a base ending in /v1/, "config/app" becomes /v1/config/app, while
 * "../api.php?action=..." climbs one directory to /api.php. One client therefore reaches both the
 * api.php action endpoints and the path-style routes. Groups cover auth, device registration and
 * heartbeat, task claim and reporting, benchmarks, payments and wallet, chat and human review.
 */
package com.evnezo.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Keeps generic arguments such as Map<String, Any?> free of Java wildcards in generated
 * signatures, so Retrofit sees the exact declared parameter and return types.
 */
@JvmSuppressWildcards
interface NetworkApi {
    @GET("config/app")
    suspend fun appConfig(): ApiEnvelope<AppConfig>

    /**
     * The action is fixed in the path's query string, so this call takes no parameters.
     */
    @GET("../api.php?action=solana-blockhash")
    suspend fun getSolanaBlockhash(): ApiEnvelope<SolanaBlockhash>

    @POST("../api.php?action=app-withdraw-request")
    suspend fun requestWithdrawal(@Body body: WithdrawalRequest): ApiEnvelope<Map<String, Any?>>

    @GET("../api.php?action=app-withdraw-history")
    suspend fun withdrawalHistory(): ApiEnvelope<List<WithdrawalHistoryItem>>

    /**
     * Credentials go as a plain string map, so key names are not checked at compile time; register
     * and login share the AuthToken response type.
     */
    @POST("auth.php?action=register")
    suspend fun register(@Body body: Map<String, String>): ApiEnvelope<AuthToken>

    @POST("auth.php?action=login")
    suspend fun login(@Body body: Map<String, String>): ApiEnvelope<AuthToken>

    @GET("auth.php?action=me")
    suspend fun me(): ApiEnvelope<CurrentUser>

    @POST("auth.php?action=logout")
    suspend fun logout(): ApiEnvelope<Map<String, Any?>>

    @POST("../api.php?action=app-device-register")
    suspend fun registerDevice(@Body body: Map<String, String>): ApiEnvelope<Map<String, Any?>>

    /**
     * Values are Any? so a heartbeat can mix numbers, strings and nulls in one body.
     */
    @POST("../api.php?action=app-device-heartbeat")
    suspend fun heartbeat(@Body body: Map<String, Any?>): ApiEnvelope<Map<String, Any?>>

    /**
     * Takes no body; the returned NextChunk's fields describe the claimed unit.
     */
    @POST("../api.php?action=app-task-claim")
    suspend fun claim(): ApiEnvelope<NextChunk>

    @POST("../api.php?action=app-task-progress")
    suspend fun progress(@Body body: Map<String, Any?>): ApiEnvelope<Map<String, Any?>>

    /**
     * Unlike progress and fail, which send loose maps, the result is posted as the typed
     * ResultRequest.
     */
    @POST("../api.php?action=app-task-result")
    suspend fun result(@Body body: ResultRequest): ApiEnvelope<Map<String, Any?>>

    @POST("../api.php?action=app-task-fail")
    suspend fun fail(@Body body: Map<String, Any?>): ApiEnvelope<Map<String, Any?>>

    /**
     * The three benchmark routes use the path style under the base URL, not api.php.
     */
    @POST("device/benchmark/start")
    suspend fun benchmarkStart(): ApiEnvelope<BenchmarkStartResponse>

    @POST("device/benchmark/submit")
    suspend fun benchmarkSubmit(@Body body: BenchmarkSubmitRequest): ApiEnvelope<BenchmarkResult>

    @GET("device/benchmark/latest")
    suspend fun latestBenchmark(): ApiEnvelope<BenchmarkResult>

    @POST("device/status")
    suspend fun updateDeviceState(@Body body: Map<String, Any?>): ApiEnvelope<Map<String, Any?>>

    @GET("../api.php?action=app-dashboard-stats")
    suspend fun dashboardStats(): ApiEnvelope<DashboardStats>

    @GET("../api.php?action=app-task-history")
    suspend fun taskHistory(): ApiEnvelope<List<TaskHistoryItem>>

    @GET("../api.php?action=app-update-check")
    suspend fun appUpdateCheck(): ApiEnvelope<AppUpdateInfo>

    @GET("../api.php?action=app-wallet-overview")
    suspend fun getSolanaStats(): ApiEnvelope<SolanaStats>

    /**
     * Values are restricted to Double, so every field in this body is numeric.
     */
    @POST("payments/solana/deposit-intent")
    suspend fun createDepositIntent(@Body body: Map<String, Double>): ApiEnvelope<Map<String, Any?>>

    /**
     * Map<String, Any> has non-null values, unlike the Any? maps used elsewhere.
     */
    @POST("payments/solana/confirm")
    suspend fun confirmSolanaDeposit(@Body body: Map<String, Any>): ApiEnvelope<Map<String, Any?>>

    @POST("payments/solana/withdraw-request")
    suspend fun createWithdrawalRequest(@Body body: Map<String, Any>): ApiEnvelope<Map<String, Any?>>

    @GET("payments/solana/history")
    suspend fun getSolanaHistory(): ApiEnvelope<List<SolanaHistoryItem>>

    @GET("payments/solana/deposits")
    suspend fun getSolanaDeposits(): ApiEnvelope<List<SolanaDeposit>>

    @GET("payments/solana/withdrawals")
    suspend fun getSolanaWithdrawals(): ApiEnvelope<List<SolanaWithdrawal>>

    /**
     * The same path is read with GET and written with POST by saveUserSolanaWallet below.
     */
    @GET("user/solana-wallet")
    suspend fun getUserSolanaWallet(): ApiEnvelope<SolanaWallet>

    @POST("user/solana-wallet")
    suspend fun saveUserSolanaWallet(@Body body: Map<String, String>): ApiEnvelope<SolanaWallet>

    @GET("../api.php?action=rates-solana")
    suspend fun getSolanaRate(): ApiEnvelope<SolanaRate>

    @GET("../api.php?action=chat-unread")
    suspend fun chatUnread(): ApiEnvelope<ChatUnread>

    @GET("../api.php?action=chat-threads")
    suspend fun chatThreads(): ApiEnvelope<List<ChatThread>>

    @POST("../api.php?action=chat-thread-open")
    suspend fun chatThreadOpen(@Body body: Map<String, Any?>): ApiEnvelope<ChatThread>

    /**
     * Retrofit appends thread_id to the query already in the path, so the request carries both
     * action and thread_id.
     */
    @GET("../api.php?action=chat-messages")
    suspend fun chatMessages(@Query("thread_id") threadId: Long): ApiEnvelope<ChatPayload>

    @POST("../api.php?action=chat-message-send")
    suspend fun chatMessageSend(@Body body: Map<String, Any?>): ApiEnvelope<Map<String, Any?>>

    @POST("../api.php?action=app-block-client")
    suspend fun blockClient(@Body body: Map<String, Any?>): ApiEnvelope<Map<String, Any?>>

    @GET("../api.php?action=app-human-review-available")
    suspend fun humanReviewAvailable(): ApiEnvelope<List<HumanReviewTask>>

    @GET("../api.php?action=app-human-review-submissions")
    suspend fun humanReviewSubmissions(): ApiEnvelope<List<HumanReviewSubmission>>

    /**
     * Bodies typed Map<String, Long> send only whole-number values, such as ids.
     */
    @POST("../api.php?action=app-human-review-accept")
    suspend fun humanReviewAccept(@Body body: Map<String, Long>): ApiEnvelope<HumanReviewPayload>

    @POST("../api.php?action=app-human-review-start")
    suspend fun humanReviewStart(@Body body: Map<String, Long>): ApiEnvelope<HumanReviewPayload>

    @POST("../api.php?action=app-human-review-submit")
    suspend fun humanReviewSubmit(@Body body: HumanReviewSubmitRequest): ApiEnvelope<Map<String, Any?>>

    @POST("../api.php?action=app-human-review-cancel")
    suspend fun humanReviewCancel(@Body body: Map<String, Any?>): ApiEnvelope<Map<String, Any?>>

    @POST("../api.php?action=app-human-review-dispute")
    suspend fun humanReviewDispute(@Body body: Map<String, Any?>): ApiEnvelope<Map<String, Any?>>

    @POST("../api.php?action=app-human-review-accept-rejection")
    suspend fun humanReviewAcceptRejection(@Body body: Map<String, Long>): ApiEnvelope<Map<String, Any?>>

    /**
     * Rework returns a HumanReviewPayload like accept and start, while accept-rejection returns
     * only a loose map.
     */
    @POST("../api.php?action=app-human-review-rework")
    suspend fun humanReviewRework(@Body body: Map<String, Long>): ApiEnvelope<HumanReviewPayload>
}
