package io.symetor.android.platform

import io.symetor.android.core.SymetorCoreException

import java.io.IOException

/**
 * Abstraction over the `VpnService` methods the adapter uses.
 */
interface SymetorVpnTunnel {
    /** Establishes the TUN from [request] and returns its file descriptor. */
    @Throws(SymetorCoreException::class, IOException::class)
    fun establishTun(request: SymetorTunRequest): Int

    /** Ensures [fd] bypasses the VPN (protects a native data-plane socket). */
    fun protectSocket(fd: Int): Boolean

    /** Closes the active TUN descriptor, if any. */
    @Throws(SymetorCoreException::class, IOException::class)
    fun closeTun()
}
