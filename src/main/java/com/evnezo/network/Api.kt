/*
 * Shared Moshi instance mapping JSON onto Kotlin classes by reflection.
 */
package com.evnezo.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

internal val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
