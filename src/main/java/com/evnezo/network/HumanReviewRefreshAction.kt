/*
 * Plain function object that suits a click handler. It forwards its scope and four shared states
 * unchanged to activity.refresh, which holds all of the refresh logic.
 */
package com.evnezo.network

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class HumanReviewRefreshAction(
    private val scope: CoroutineScope,
    private val activity: HumanReviewTaskActivity,
    private val loading: MutableState<Boolean>,
    private val tasks: MutableState<List<HumanReviewTask>>,
    private val submissions: MutableState<List<HumanReviewSubmission>>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        activity.refresh(scope, loading, tasks, submissions, message)
    }
}
