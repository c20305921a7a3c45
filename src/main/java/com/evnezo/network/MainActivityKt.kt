package com.evnezo.network

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Zero-valued statistics shown before any real data has been loaded.
private val emptyStats = DashboardStats(
    0.0,
    0,
    0,
    0,
    0L,
    null,
    0.0,
    0.0,
    0.0,
    50.0,
    0.0
)

/**
 * Highlights only the tab equal to current and reports taps through select without changing state
 * itself.
 */
@Composable
private fun WorkerNavigation(current: Screen, select: (Screen) -> Unit) {
    // Zero tonal elevation keeps the bar exactly mnPanel instead of an elevation-tinted surface.
    NavigationBar(containerColor = mnPanel, contentColor = mnText, tonalElevation = 0.dp) {
        // List order sets the left-to-right order of the tabs. Each icon is the label's first
        // character, so "Wallet" shows "W".
        listOf(
            Pair(Screen.DASHBOARD, "Worker"),
            Pair(Screen.SETTINGS, "Settings"),
            Pair(Screen.WALLET, "Wallet"),
            Pair(Screen.HISTORY, "History")
        ).forEach { (screen, label) ->
            NavigationBarItem(
                selected = current == screen,
                onClick = { select(screen) },
                icon = { Text(label.take(1)) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = mnAccentInk,
                    selectedTextColor = mnAccent,
                    indicatorColor = mnAccent,
                    unselectedIconColor = mnMuted,
                    unselectedTextColor = mnMuted,
                )
            )
        }
    }
}
