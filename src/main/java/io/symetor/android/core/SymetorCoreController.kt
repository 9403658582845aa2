/*
 * Serializes a VPN connection lifecycle behind one mutex. Connect prepares the gateway tunnel,
 * builds config and starts the runtime on the core dispatcher, checks readiness, and only then
 * publishes a connected state. Every stop path raises stopRequested before taking the lock, then
 * goes through teardownLocked. Teardown stops the runtime, falls back to close, and releases the
 * tunnel. runtimeRunning and activeMode are cleared only when teardown fully succeeds, so a failed
 * teardown leaves them set and the next connect or stop tears down again.
 */
package io.symetor.android.core

import io.symetor.android.config.SymetorConfigAdapter
import io.symetor.android.config.SymetorConfigProvider
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SymetorCoreController(
    private val runtime: SymetorCoreRuntime,
    private val configAdapter: SymetorConfigAdapter,
    private val configProvider: SymetorConfigProvider,
    private val gateway: SymetorVpnGateway,
    private val readinessVerifier: SymetorConnectionReadinessVerifier,
    private val coreDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val observer: SymetorCoreObserver = SymetorCoreObserver.NONE
) {
    /**
     * Every write goes through setState, and every caller of setState runs while holding
     * lifecycleMutex.
     */
    private val _state = MutableStateFlow(SymetorConnectionState.DISCONNECTED)
    val state: StateFlow<SymetorConnectionState> = _state.asStateFlow()

    /**
     * Cleared when a non-coalesced connect begins and set only in the connect catch block; stops
     * leave it untouched.
     */
    private val _lastFailure = MutableStateFlow<SymetorFailure?>(null)
    val lastFailure: StateFlow<SymetorFailure?> = _lastFailure.asStateFlow()

    /**
     * Set only after readiness passes with no stop pending, and cleared only by a fully successful
     * teardown.
     */
    @Volatile
    var activeMode: SymetorConnectionMode? = null
        private set

    private val lifecycleMutex = Mutex()

    // Raised before waiting for the lock so that a connect in progress can see a pending stop.
    private val stopRequested = AtomicBoolean(false)
    /**
     * A plain field guarded by lifecycleMutex.
     */
    private var runtimeRunning = false

    suspend fun connect(mode: SymetorConnectionMode) {
        lifecycleMutex.withLock {
            connectLocked(mode)
        }
    }

    suspend fun disconnect() {
        // Clearing the flag once the lock is held keeps it from aborting a later connect. The same
        // pattern repeats in every stop entry point.
        stopRequested.set(true)
        lifecycleMutex.withLock {
            stopRequested.set(false)
            stopLocked(SymetorStopReason.USER_DISCONNECT)
        }
    }

    suspend fun onRevoke() {
        stopRequested.set(true)
        lifecycleMutex.withLock {
            stopRequested.set(false)
            stopLocked(SymetorStopReason.VPN_REVOKED)
        }
    }

    suspend fun onCoreStopRequested() {
        stopRequested.set(true)
        lifecycleMutex.withLock {
            stopRequested.set(false)
            stopLocked(SymetorStopReason.CORE_REQUESTED)
        }
    }

    suspend fun onServiceDestroyed() {
        stopRequested.set(true)
        lifecycleMutex.withLock {
            stopRequested.set(false)
            // requireRuntimeClosed adds a final runtime.close after a successful stop, so the
            // result also covers that close.
            val closed = teardownLocked(
                SymetorStopReason.SERVICE_DESTROYED,
                publishState = true,
                requireRuntimeClosed = true
            )
            setState(if (closed) SymetorConnectionState.DISCONNECTED else SymetorConnectionState.FAILED)
        }
    }

    private suspend fun connectLocked(mode: SymetorConnectionMode) {
        val current = _state.value
        // A repeat request for a mode that belongsTo reports while connecting or connected returns
        // without restarting. Other states, or a different mode, fall through to a full reconnect.
        if (current.belongsTo(mode) && (current.isConnected || current.isConnecting)) {
            observer.onConnectCoalesced(mode)
            return
        }

        setState(SymetorConnectionState.PREPARING)
        _lastFailure.value = null

        // Leftover runtime or mode from an earlier session, including one whose teardown failed,
        // must be removed first. If that fails, the connect ends as FAILED before the tunnel is
        // touched.
        if (runtimeRunning || activeMode != null) {
            val tornDown = teardownLocked(SymetorStopReason.MODE_SWITCH)
            if (!tornDown) {
                setState(SymetorConnectionState.FAILED)
                return
            }
        }

        try {
            gateway.prepareTunnel(mode)
            setState(SymetorConnectionState.connecting(mode))

            // If the provider or adapter throws here, runtimeRunning is still false, so the
            // catch's teardown only releases the tunnel.
            val configJson = withContext(coreDispatcher) {
                configAdapter.adapt(configProvider.configInputFor(mode))
            }
            // Set before start so that a start that throws is still stopped by the catch's
            // teardown.
            runtimeRunning = true
            withContext(coreDispatcher) {
                runtime.start(configJson)
            }

            val readiness = withContext(coreDispatcher) {
                readinessVerifier.verify(mode)
            }
            if (!readiness.ready) {
                // A missing readiness code falls back to DATA_PLANE_PROBE_UNAVAILABLE.
                throw SymetorReadinessException(readiness.code ?: "DATA_PLANE_PROBE_UNAVAILABLE", readiness.stage)
            }

            // A stop that arrived while this connect held the lock is honoured here. The connect
            // ends DISCONNECTED or FAILED, and the waiting stop then usually finds nothing left to
            // do.
            if (stopRequested.get()) {
                val closed = teardownLocked(SymetorStopReason.CONNECT_FAILED, publishState = false)
                setState(if (closed) SymetorConnectionState.DISCONNECTED else SymetorConnectionState.FAILED)
                return
            }

            activeMode = mode
            setState(SymetorConnectionState.connected(mode))
        } catch (error: Throwable) {
            observer.onConnectFailed(mode, error)
            _lastFailure.value = classify(error)
            // Teardown runs without publishing DISCONNECTING; its result is ignored because FAILED
            // is published either way.
            teardownLocked(SymetorStopReason.CONNECT_FAILED, publishState = false)
            setState(SymetorConnectionState.FAILED)
        }
    }

    /**
     * An error implementing SymetorFailureDescriptor supplies its own code and stage; any other
     * error becomes code INTERNAL at stage connection.
     */
    private fun classify(error: Throwable): SymetorFailure =
        SymetorFailure(
            code = (error as? SymetorFailureDescriptor)?.failureCode ?: "INTERNAL",
            stage = (error as? SymetorFailureDescriptor)?.failureStage ?: "connection"
        )

    private suspend fun stopLocked(reason: SymetorStopReason) {
        val current = _state.value
        // An already idle controller returns without teardown, so observer.onStopped is not
        // called.
        if (current == SymetorConnectionState.DISCONNECTED && !runtimeRunning && activeMode == null) return
        val closed = teardownLocked(reason, publishState = true, requireRuntimeClosed = false)
        setState(if (closed) SymetorConnectionState.DISCONNECTED else SymetorConnectionState.FAILED)
    }

    private suspend fun teardownLocked(
        reason: SymetorStopReason,
        publishState: Boolean = true,
        requireRuntimeClosed: Boolean = false
    ): Boolean {
        if (publishState && _state.value != SymetorConnectionState.DISCONNECTING) {
            setState(SymetorConnectionState.DISCONNECTING)
        }

        // Becomes false only if the fallback close fails, the tunnel release fails, or the
        // required final close fails. A failed stop followed by a successful close still counts as
        // success.
        var hardCloseSucceeded = true
        var hardCloseAttempted = false
        var runtimeClosed = !runtimeRunning

        if (runtimeRunning) {
            runCatching { withContext(coreDispatcher) { runtime.stop() } }
                .onSuccess {
                    runtimeClosed = true
                }
                .onFailure { stopError ->
                    observer.onStopFailed(stopError)
                    hardCloseAttempted = true
                    runCatching { withContext(coreDispatcher) { runtime.close() } }
                        .onSuccess {
                            runtimeClosed = true
                        }
                        .onFailure { closeError ->
                            observer.onHardCloseFailed(closeError)
                            hardCloseSucceeded = false
                        }
                }
        }

        // The tunnel is released whatever happened to the runtime.
        runCatching { gateway.releaseTunnel() }.onFailure { error ->
            observer.onPlatformReleaseFailed(error)
            hardCloseSucceeded = false
        }

        // runtimeClosed starts true when nothing was running, so this close also runs for a
        // runtime that never started. It is skipped when the fallback close was already attempted.
        if (requireRuntimeClosed && runtimeClosed && !hardCloseAttempted) {
            runCatching { withContext(coreDispatcher) { runtime.close() } }
                .onFailure { error ->
                    observer.onHardCloseFailed(error)
                    hardCloseSucceeded = false
                }
        }

        // On failure both fields stay set, which makes the next connect or stop retry teardown.
        if (hardCloseSucceeded) {
            runtimeRunning = false
            activeMode = null
        }

        // Reported after every teardown, whether it succeeded or not.
        observer.onStopped(reason)
        return hardCloseSucceeded
    }

    private fun setState(next: SymetorConnectionState) {
        _state.value = next
    }
}
