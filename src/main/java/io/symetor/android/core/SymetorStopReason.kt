/*
 * Reasons a connection can stop, from user, system, core or failure.
 */
package io.symetor.android.core

enum class SymetorStopReason {
    USER_DISCONNECT,
    VPN_REVOKED,
    CORE_REQUESTED,
    SERVICE_DESTROYED,
    MODE_SWITCH,
    CONNECT_FAILED,
}
