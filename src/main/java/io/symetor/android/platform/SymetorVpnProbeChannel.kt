package io.symetor.android.platform

/**
 * Probe operations bound to one VPN network, identified by networkLabel.
 */
interface SymetorVpnProbeChannel {
    val networkLabel: String
    fun resolve(host: String, timeoutMillis: Int): Boolean
    fun requestHealthStatus(url: String, timeoutMillis: Int): Int
}
