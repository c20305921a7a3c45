/*
 * Lists the kinds of network link, including none at all.
 */
package com.evnezo.network

enum class ConnectionType { WIFI, MOBILE, OTHER, NONE }
