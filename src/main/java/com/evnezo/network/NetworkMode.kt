/*
 * Three network-policy options, declared in this order, so ordinals are 0 to 2.
 */
package com.evnezo.network

enum class NetworkMode {
    WIFI_ONLY,
    MOBILE_DATA_ALLOWED,
    ANY_NETWORK
}
