/*
 * Returns a random UUID created on the first call and stored in private shared preferences, so
 * later calls return that value.
 */
package com.evnezo.network

import android.content.Context
import java.util.UUID

object DeviceIdentity {
    fun uuid(context: Context): String {
        val prefs = context.getSharedPreferences("mobilenode_device", Context.MODE_PRIVATE)
        return prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("uuid", it).apply()
        }
    }
}
