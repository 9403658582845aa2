package io.symetor.android.core

/**
 * Routing policy of a VPN connection.
 */
enum class SymetorConnectionMode {
    SMART,
    GLOBAL,
}
