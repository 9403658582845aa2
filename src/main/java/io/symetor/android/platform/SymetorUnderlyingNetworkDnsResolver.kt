/*
 * Resolves host names through the current underlying network. When no network is present it
 * reports itself unavailable and returns no addresses.
 */
package io.symetor.android.platform

class SymetorUnderlyingNetworkDnsResolver(
    private val networkAccess: SymetorUnderlyingNetworkAccess,
) : SymetorLocalDnsResolver {
    override val isAvailable: Boolean
        get() = networkAccess.currentUnderlyingNetwork() != null

    override val transportLabel: String
        get() = networkAccess.currentUnderlyingTransport().name

    override fun resolve(host: String): List<String> {
        val network = networkAccess.currentUnderlyingNetwork() ?: return emptyList()
        return network.getAllByName(host).mapNotNull { address ->
            address.hostAddress?.substringBefore('%')
        }
    }
}
