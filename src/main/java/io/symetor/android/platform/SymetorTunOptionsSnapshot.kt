/*
 * Immutable value of TUN settings: addresses, DNS mode and servers, MTU, route flags and lists,
 * and package include/exclude lists.
 */
package io.symetor.android.platform

/**
 * Every field has a default, so an empty constructor yields empty lists, null dnsMode, mtu 0 and
 * both route flags false.
 */
data class SymetorTunOptionsSnapshot(
    val addresses: List<SymetorIpPrefix> = emptyList(),
    val dnsMode: String? = null,
    val dnsServers: List<String> = emptyList(),
    val mtu: Int = 0,
    val autoRoute: Boolean = false,
    val strictRoute: Boolean = false,
    val routeAddresses: List<SymetorIpPrefix> = emptyList(),
    val routeExcludeAddresses: List<SymetorIpPrefix> = emptyList(),
    val routeRanges: List<SymetorIpPrefix> = emptyList(),
    val includePackages: List<String> = emptyList(),
    val excludePackages: List<String> = emptyList()
)
