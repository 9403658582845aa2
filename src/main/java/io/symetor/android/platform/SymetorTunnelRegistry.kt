/*
 * Holds the one current VPN tunnel in a state flow and lets suspending callers wait, with a
 * timeout, until a tunnel is attached or the current one is detached. attach and detach each
 * complete one shared waiter, which is created lazily under the object's lock, so any number of
 * callers can await the same event.
 */
package io.symetor.android.platform

import io.symetor.android.core.SymetorCoreException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

class SymetorTunnelRegistry {
    private val tunnelFlow = MutableStateFlow<SymetorVpnTunnel?>(null)
    /**
     * Shared by every awaitAttached caller waiting at the same time; the next attach completes it
     * and clears it.
     */
    private var attachWaiter: CompletableDeferred<SymetorVpnTunnel>? = null
    private var detachWaiter: CompletableDeferred<Unit>? = null

    val tunnel: StateFlow<SymetorVpnTunnel?> = tunnelFlow.asStateFlow()

    @Synchronized
    fun current(): SymetorVpnTunnel? = tunnelFlow.value

    @Synchronized
    fun attach(tunnel: SymetorVpnTunnel) {
        tunnelFlow.value = tunnel
        attachWaiter?.complete(tunnel)
        attachWaiter = null
    }

    @Synchronized
    fun detach(tunnel: SymetorVpnTunnel) {
        // Identity check: detaching a tunnel that has already been replaced leaves the newer
        // tunnel and the detach waiter untouched.
        if (tunnelFlow.value === tunnel) {
            tunnelFlow.value = null
            detachWaiter?.complete(Unit)
            detachWaiter = null
        }
    }

    suspend fun awaitAttached(timeoutMillis: Long): SymetorVpnTunnel {
        current()?.let { return it }
        val waiter = synchronized(this) {
            // Checked again under the lock, so an attach that ran since the check above is not
            // missed.
            tunnelFlow.value?.let { return it }
            attachWaiter ?: CompletableDeferred<SymetorVpnTunnel>().also { attachWaiter = it }
        }
        // A timed-out wait leaves attachWaiter in place, so a later attach still completes it with
        // no effect.
        return withTimeoutOrNull(timeoutMillis) { waiter.await() }
            ?: throw SymetorCoreException("Android VPN tunnel was not attached in time")
    }

    suspend fun awaitDetached(timeoutMillis: Long): Boolean {
        if (current() == null) return true
        val waiter = synchronized(this) {
            if (tunnelFlow.value == null) return true
            detachWaiter ?: CompletableDeferred<Unit>().also { detachWaiter = it }
        }
        withTimeoutOrNull(timeoutMillis) { waiter.await() }
        // Reads the state again instead of trusting the wait, so after a timeout this returns
        // false only while a tunnel is still attached.
        return current() == null
    }
}
