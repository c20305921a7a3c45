/*
 * Forwards to activity.refresh exactly as HumanReviewRefreshAction does. Because it is a suspend
 * function object, it can only be called from coroutine code.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class HumanReviewScreenLaunch(
    private val scope: CoroutineScope,
    private val activity: HumanReviewTaskActivity,
    private val loading: MutableState<Boolean>,
    private val tasks: MutableState<List<HumanReviewTask>>,
    private val submissions: MutableState<List<HumanReviewSubmission>>,
    private val message: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.refresh(scope, loading, tasks, submissions, message)
    }
}
