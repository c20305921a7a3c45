/*
 * Five screen values: auth, dashboard, settings, wallet and history.
 */
package com.evnezo.network

enum class Screen {
    AUTH,
    DASHBOARD,
    SETTINGS,
    WALLET,
    HISTORY
}
