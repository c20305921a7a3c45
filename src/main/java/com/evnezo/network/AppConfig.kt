/*
 * Configuration record whose snake_case property names match JSON keys under reflective Moshi.
 */
package com.evnezo.network

data class AppConfig(
    val android_only: Boolean,
    val supported_task_types: List<String>,
    val max_input_bytes: Long,
    val min_app_version: String
)
