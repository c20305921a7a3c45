/*
 * Enumerates load levels: three fixed tiers plus CUSTOM.
 */
package com.evnezo.network

enum class LoadLevel { LOW, MEDIUM, HIGH, CUSTOM }
