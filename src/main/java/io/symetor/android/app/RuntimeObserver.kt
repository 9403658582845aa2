package io.symetor.android.app

import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorCoreObserver
import io.symetor.android.core.SymetorStopReason
import io.symetor.android.product.SymetorSafeLog

/**
 * Every core lifecycle callback is logged under the single SymetorConnection tag. Failures go
 * through failure() with the throwable, and the other callbacks through event(), carrying the mode
 * or reason.
 */
internal object RuntimeObserver : SymetorCoreObserver {
    private const val TAG = "SymetorConnection"

    override fun onConnectCoalesced(mode: SymetorConnectionMode) {
        SymetorSafeLog.event(TAG, "connect_coalesced", "mode" to mode)
    }

    override fun onConnectFailed(mode: SymetorConnectionMode, error: Throwable) {
        SymetorSafeLog.failure(TAG, "connect", error, "mode" to mode)
    }

    override fun onStopped(reason: SymetorStopReason) {
        SymetorSafeLog.event(TAG, "stop_path", "reason" to reason)
    }

    override fun onStopFailed(error: Throwable) {
        SymetorSafeLog.failure(TAG, "runtime_stop", error)
    }

    override fun onPlatformReleaseFailed(error: Throwable) {
        SymetorSafeLog.failure(TAG, "tunnel_release", error)
    }

    override fun onHardCloseFailed(error: Throwable) {
        SymetorSafeLog.failure(TAG, "runtime_hard_close", error)
    }
}
