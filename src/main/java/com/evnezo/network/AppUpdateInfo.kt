/*
 * Update record with version, APK location, size, SHA-256 digest, required flag and release notes.
 */
package com.evnezo.network

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val required: Boolean,
    val releaseNotes: String
)
