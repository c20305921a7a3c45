/*
 * Closed set of four cycle outcomes, each carrying exactly one string, credits included.
 */
package com.evnezo.network

sealed class NodeCycleResult {
    data class Completed(val credits: String) : NodeCycleResult()
    data class Idle(val reason: String) : NodeCycleResult()
    data class Paused(val reason: String) : NodeCycleResult()
    data class Error(val reason: String) : NodeCycleResult()
}
