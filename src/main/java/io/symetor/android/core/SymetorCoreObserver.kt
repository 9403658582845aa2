/*
 * Receives callbacks about connect, stop, hard-close and platform-release outcomes; every method
 * has an empty default, so implementers override only what they need.
 */
package io.symetor.android.core

interface SymetorCoreObserver {
    fun onConnectCoalesced(mode: SymetorConnectionMode) {}

    fun onConnectFailed(
        mode: SymetorConnectionMode,
        error: Throwable,
    ) {}

    fun onStopped(reason: SymetorStopReason) {}

    fun onStopFailed(error: Throwable) {}

    fun onHardCloseFailed(error: Throwable) {}

    fun onPlatformReleaseFailed(error: Throwable) {}

    companion object {
        val NONE: SymetorCoreObserver = object : SymetorCoreObserver {}
    }
}
