/*
 * Opens the activity's chat screen for the intent's assignment id.
 */
package com.evnezo.network

import androidx.compose.runtime.Composable

@Composable
fun ChatNavigation(activity: ChatActivity) {
    // A missing extra yields 0.
    val assignmentId = activity.intent.getLongExtra("assignment_id", 0L)
    activity.ChatScreen(assignmentId)
}
