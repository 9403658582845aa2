/*
 * Immutable value describing one network interface, with its addresses, gateways, DNS servers and
 * flag bits.
 */
package io.symetor.android.platform

data class SymetorInterfaceInfo(
    val index: Int,
    val name: String,
    val mtu: Int,
    val addresses: List<String>,
    val flags: Int,
    val type: Int,
    val dnsServers: List<String>,
    val gateways: List<String>,
    val metered: Boolean,
)
