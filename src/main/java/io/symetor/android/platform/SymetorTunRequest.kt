/*
 * Carries everything needed to open one TUN session and has no defaults, so callers must supply
 * every field.
 */
package io.symetor.android.platform

data class SymetorTunRequest(
    val sessionName: String,
    val addresses: List<SymetorIpPrefix>,
    val dnsServers: List<String>,
    val routes: List<SymetorIpPrefix>,
    val excludedRoutes: List<SymetorIpPrefix>,
    val mtu: Int,
    val allowedApplications: List<String>,
    val disallowedApplications: List<String>
)
