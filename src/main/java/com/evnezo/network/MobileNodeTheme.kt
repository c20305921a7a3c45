/*
 * Defines a dark Material 3 colour scheme and shape set, applied by wrapping content in
 * MobileNodeTheme so descendants read them from MaterialTheme. The raw mn colours stay public for
 * direct use, and the card helpers reuse mnPanel, mnText and mnLine so cards match the scheme's
 * surface, onSurface and outline roles.
 */
package com.evnezo.network

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val mnBg = Color(0xFF081426)
val mnPanel = Color(0xFF10223C)
val mnPanel2 = Color(0xFF0C1A30)
val mnLine = Color(0xFF294767)
val mnText = Color(0xFFECF7FF)
val mnMuted = Color(0xFFAABBD2)
val mnAccent = Color(0xFF20CEE1)
val mnAccentInk = Color(0xFF03131D)
val mnDanger = Color(0xFFFF8DA1)
val mnSuccess = Color(0xFF7DE8B1)

/**
 * onPrimary, onSecondary and onError all use mnAccentInk, so content drawn on any of those fills
 * shares one ink colour.
 */
private val MobileNodeColors = darkColorScheme(
    primary = mnAccent,
    onPrimary = mnAccentInk,
    secondary = mnSuccess,
    onSecondary = mnAccentInk,
    background = mnBg,
    onBackground = mnText,
    surface = mnPanel,
    onSurface = mnText,
    surfaceVariant = mnPanel2,
    onSurfaceVariant = mnMuted,
    error = mnDanger,
    onError = mnAccentInk,
    outline = mnLine,
)

/**
 * small and medium are both 8.dp, so components using either role get identical corners.
 */
private val MobileNodeShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp)
)

@Composable
fun MobileNodeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MobileNodeColors,
        shapes = MobileNodeShapes,
        content = content
    )
}

/**
 * Must be called from composition because CardDefaults.cardColors is composable, while
 * mobileNodeCardBorder below can be built anywhere.
 */
@Composable
fun mobileNodeCardColors() = CardDefaults.cardColors(
    containerColor = mnPanel,
    contentColor = mnText
)

fun mobileNodeCardBorder() = BorderStroke(1.dp, mnLine)
