package io.symetor.android.platform

/**
 * A null result from awaitVpnNetwork means no matching VPN network appeared in time.
 */
interface SymetorVpnNetworkProvider {
    suspend fun awaitVpnNetwork(timeoutMillis: Long): SymetorVpnProbeChannel?
    fun release()
}
