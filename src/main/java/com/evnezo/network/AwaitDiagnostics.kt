/*
 * Suspends until the deferred diagnostics string is completed, then returns it.
 */
package com.evnezo.network

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitDiagnostics(deferred: CompletableDeferred<String>): String = deferred.await()
