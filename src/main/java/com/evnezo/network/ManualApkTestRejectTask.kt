package com.evnezo.network

/**
 * Reports the task as failed with the worker's notes, clears the stored task and closes the activity.
 */
internal class ManualApkTestRejectTask(
    private val notes: String,
    private val task: NextChunk,
    private val activity: ManualApkTestActivity,
) {
    suspend operator fun invoke(): String {
        // Blank notes give the default text; notes "slow" give "Worker rejected manual APK test:
        // slow". Capped at 500 characters.
        val reason = notes.ifBlank { "Worker rejected manual APK test" }
            .let { if (notes.isBlank()) it else "Worker rejected manual APK test: $notes" }
            .take(500)
        mapOf(
            "chunk_id" to task.id,
            "reason" to reason,
        ).let { ApiClient.service.fail(it) }
        // Reached only if fail returns, so a thrown error keeps the stored task.
        ManualApkTaskStore.clear(activity.applicationContext)
        activity.finish()
        return "Rejected"
    }
}
