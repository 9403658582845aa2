package io.symetor.android.core

/** VPN user intents. */
interface SymetorConnectionCommands {
    /** Start a connection in [mode]. */
    fun connect(mode: SymetorConnectionMode)

    /** Stop the connection. */
    fun disconnect()
}
