/*
 * Persists at most one NextChunk in private SharedPreferences as a JSON string under a single key,
 * so each save replaces the previous one; pending reads it back and clear removes it.
 */
package com.evnezo.network

import android.content.Context
import org.json.JSONObject

object ManualApkTaskStore {
    private const val FILE = "manual_apk_task"
    private const val TASK = "task"

    /**
     * Writes asynchronously via apply; a null reward is stored as 0.0.
     */
    fun save(context: Context, task: NextChunk) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(
                TASK,
                JSONObject()
                    .put("id", task.id)
                    .put("task_type", task.task_type)
                    .put("input_data", task.input_data)
                    .put("checksum", task.checksum)
                    .put("timeout_seconds", task.timeout_seconds)
                    .put("reward_credits", task.reward_credits ?: 0.0)
                    .toString(),
            )
            .apply()
    }

    fun pending(context: Context): NextChunk? {
        // Returns null when nothing has been saved or after clear.
        val raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(TASK, null) ?: return null
        // Stored data that can't be parsed yields null.
        return runCatching {
            val item = JSONObject(raw)
            // A missing or blank checksum becomes null; a missing timeout falls back to 3600 and a
            // missing reward to 0.0.
            NextChunk(
                id = item.getLong("id"),
                task_type = item.getString("task_type"),
                input_data = item.getString("input_data"),
                checksum = item.optString("checksum").takeIf { it.isNotBlank() },
                timeout_seconds = item.optInt("timeout_seconds", 3600),
                reward_credits = item.optDouble("reward_credits", 0.0),
            )
        }.getOrNull()
    }

    fun clear(context: Context) {
        // Removal uses apply, so the disk write happens in the background.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(TASK).apply()
    }
}
