package io.symetor.android.config

/**
 * TUN interface settings for a profile.
 */
data class SymetorTunProfile(
    val addresses: List<String> = listOf(""),
    val dnsAddresses: List<String> = emptyList(),
    val routeExcludeAddresses: List<String> = emptyList(),
    val mtu: Int = 9_000,
    val autoRoute: Boolean = true,
    val strictRoute: Boolean = false,
    val dnsMode: String = SymetorConfigAdapter.DNS_MODE_HIJACK,
)
