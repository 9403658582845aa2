/*
 * Lists the connection lifecycle states and derives flags and a routing mode from each. Only the
 * CONNECTING_* and CONNECTED_* states carry a mode. The companion factories map a mode back to one
 * of those two states.
 */
package io.symetor.android.core

/**
 * Connection state snapshot.
 */
enum class SymetorConnectionState {
    DISCONNECTED,
    PREPARING,
    CONNECTING_SMART,
    CONNECTING_GLOBAL,
    CONNECTED_SMART,
    CONNECTED_GLOBAL,
    DISCONNECTING,
    FAILED,
    ;

    /**
     * PREPARING counts as connecting even though it has no mode.
     */
    val isConnecting: Boolean
        get() = this == PREPARING || this == CONNECTING_SMART || this == CONNECTING_GLOBAL

    val isConnected: Boolean
        get() = this == CONNECTED_SMART || this == CONNECTED_GLOBAL

    val isStopping: Boolean
        get() = this == DISCONNECTING

    val isTerminal: Boolean
        get() = this == DISCONNECTED || this == FAILED

    /**
     * PREPARING, DISCONNECTING, DISCONNECTED and FAILED give null, so belongsTo returns false for
     * them with either mode.
     */
    val mode: SymetorConnectionMode?
        get() = when (this) {
            CONNECTING_SMART, CONNECTED_SMART -> SymetorConnectionMode.SMART
            CONNECTING_GLOBAL, CONNECTED_GLOBAL -> SymetorConnectionMode.GLOBAL
            else -> null
        }

    fun belongsTo(candidate: SymetorConnectionMode): Boolean = mode == candidate

    companion object {
        fun connecting(mode: SymetorConnectionMode): SymetorConnectionState =
            when (mode) {
                SymetorConnectionMode.SMART -> CONNECTING_SMART
                SymetorConnectionMode.GLOBAL -> CONNECTING_GLOBAL
            }

        fun connected(mode: SymetorConnectionMode): SymetorConnectionState =
            when (mode) {
                SymetorConnectionMode.SMART -> CONNECTED_SMART
                SymetorConnectionMode.GLOBAL -> CONNECTED_GLOBAL
            }
    }
}
