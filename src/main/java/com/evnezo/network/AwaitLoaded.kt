/*
 * Suspends the caller until the given deferred completes, with no timeout.
 */
package com.evnezo.network

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitLoaded(loaded: CompletableDeferred<Unit>) {
    loaded.await()
}
