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

/**
 * Dark palette only; the app has no light scheme, so every surface is drawn on these colours.
 */
val MnBg = Color(0xFF081426)
val MnPanel = Color(0xFF10223C)
val MnPanel2 = Color(0xFF0C1A30)
val MnLine = Color(0xFF294767)
val MnText = Color(0xFFECF7FF)
val MnMuted = Color(0xFFAABBD2)
val MnAccent = Color(0xFF20CEE1)
val MnAccentInk = Color(0xFF03131D)
val MnDanger = Color(0xFFFF8DA1)
val MnSuccess = Color(0xFF7DE8B1)

private val MobileNodeColors = darkColorScheme(
    primary = MnAccent,
    onPrimary = MnAccentInk,
    secondary = MnSuccess,
    onSecondary = MnAccentInk,
    background = MnBg,
    onBackground = MnText,
    surface = MnPanel,
    onSurface = MnText,
    surfaceVariant = MnPanel2,
    onSurfaceVariant = MnMuted,
    error = MnDanger,
    onError = MnAccentInk,
    outline = MnLine,
)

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
 * Matches the theme surface so cards blend with panels; the border uses the outline colour.
 */
@Composable
fun mobileNodeCardColors() = CardDefaults.cardColors(
    containerColor = MnPanel,
    contentColor = MnText
)

fun mobileNodeCardBorder() = BorderStroke(1.dp, MnLine)
