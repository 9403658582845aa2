/*
 * Turns a TUN options snapshot into a tunnel request: DNS servers are dropped when the DNS mode is
 * "disabled", route ranges are kept only with auto-route on, and lists are deduplicated.
 */
package io.symetor.android.platform

object SymetorTunOptionsMapper {
    fun toRequest(snapshot: SymetorTunOptionsSnapshot, sessionName: String): SymetorTunRequest {
        val dnsDisabled = snapshot.dnsMode == "disabled"
        return SymetorTunRequest(
            sessionName = sessionName,
            addresses = snapshot.addresses,
            dnsServers = if (dnsDisabled) emptyList() else snapshot.dnsServers,
            routes = ((if (snapshot.autoRoute) snapshot.routeRanges else emptyList()) + snapshot.routeAddresses).distinct(),
            excludedRoutes = snapshot.routeExcludeAddresses.distinct(),
            mtu = snapshot.mtu.coerceAtLeast(0),
            allowedApplications = snapshot.includePackages.distinct(),
            disallowedApplications = snapshot.excludePackages.distinct(),
        )
    }
}
