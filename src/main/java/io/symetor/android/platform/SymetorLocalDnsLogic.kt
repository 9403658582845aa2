/*
 * Resolves a domain through a SymetorLocalDnsResolver and turns the outcome into either an address
 * list or a DNS response code. A blank domain or an unavailable resolver answers SERVFAIL without
 * calling the resolver. A thrown exception or no address of the requested family answers NXDOMAIN.
 */
package io.symetor.android.platform

internal object SymetorLocalDnsLogic {
    // DNS response codes reported back to libbox.
    const val RCODE_SERVFAIL = 2
    const val RCODE_NXDOMAIN = 3

    fun lookup(
        resolver: SymetorLocalDnsResolver,
        network: String,
        domain: String,
    ): SymetorLocalDnsResult {
        if (domain.isBlank() || !resolver.isAvailable) {
            return SymetorLocalDnsResult(emptyList(), RCODE_SERVFAIL)
        }
        // runCatching turns any exception from resolve into an empty list, which then counts as
        // NXDOMAIN.
        val addresses = runCatching { resolver.resolve(domain) }
            .getOrDefault(emptyList())
            .filter { address -> matchesFamily(address, network) }
        return if (addresses.isEmpty()) {
            SymetorLocalDnsResult(emptyList(), RCODE_NXDOMAIN)
        } else {
            SymetorLocalDnsResult(addresses, null)
        }
    }

    private fun matchesFamily(address: String, network: String): Boolean =
        when (network) {
            "ip4" -> address.contains('.') && !address.contains(':')
            "ip6" -> address.contains(':')
            else -> false
        }
}
