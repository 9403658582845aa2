package io.symetor.android.ui

/** Runtime states with user-visible center-message meaning. */
enum class SymetorRuntimeStatus {
    /**
     * DISCONNECTED has no branch of its own in SymetorMessageState.resolve, so it falls through to
     * the empty message.
     */
    DISCONNECTED,
    PREPARING,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    CONNECTION_FAILED,
}
