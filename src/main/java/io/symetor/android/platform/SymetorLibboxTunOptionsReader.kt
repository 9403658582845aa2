/*
 * The IPv4 and IPv6 iterators for addresses, routes, excluded routes and route ranges are each
 * drained into one list, IPv4 first. Prefixes are checked on the way, while strings are copied as
 * they come.
 */
package io.symetor.android.platform

import android.util.Log
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.symetor.android.core.SymetorNetSyntax

/** Converts libbox TunOptions into a plain snapshot. */
object SymetorLibboxTunOptionsReader {
    private const val TAG = "SymetorTunOptions"

    /**
     * Arguments are positional, so their order must match the snapshot constructor. Only dnsMode
     * and the DNS server list are wrapped in runCatching, where a failure gives null or an empty
     * list.
     */
    fun snapshot(options: TunOptions): SymetorTunOptionsSnapshot = SymetorTunOptionsSnapshot(
        (prefixes(options.inet4Address) + prefixes(options.inet6Address)),
        runCatching { options.dnsMode }.getOrNull()?.value,
        runCatching { strings(options.dnsServerAddress) }.getOrDefault(emptyList()),
        options.mtu,
        options.autoRoute,
        options.strictRoute,
        (prefixes(options.inet4RouteAddress) + prefixes(options.inet6RouteAddress)),
        (prefixes(options.inet4RouteExcludeAddress) + prefixes(options.inet6RouteExcludeAddress)),
        (prefixes(options.inet4RouteRange) + prefixes(options.inet6RouteRange)),
        strings(options.includePackage),
        strings(options.excludePackage),
    )

    /**
     * Null entries, entries whose address or length lookup throws, and entries failing the CIDR
     * check are skipped. The result can therefore be shorter than the iterator.
     */
    private fun prefixes(iterator: RoutePrefixIterator?): List<SymetorIpPrefix> {
        if (iterator == null) return emptyList()
        val out = ArrayList<SymetorIpPrefix>()
        while (iterator.hasNext()) {
            val prefix = iterator.next() ?: continue
            val address = runCatching { prefix.address() }.getOrNull() ?: continue
            val length = runCatching { prefix.prefix() }.getOrNull() ?: continue
            val cidr = "$address/$length"
            // Only well-formed CIDR prefixes make it into the snapshot.
            if (SymetorNetSyntax.isCidr(cidr)) {
                out += SymetorIpPrefix(address, length)
            } else {
                Log.w(TAG, "dropping malformed route prefix: $cidr")
            }
        }
        return out
    }

    private fun strings(iterator: StringIterator?): List<String> {
        if (iterator == null) return emptyList()
        val out = ArrayList<String>()
        while (iterator.hasNext()) {
            // A null element becomes an empty string rather than being skipped, so the count and
            // order match the iterator.
            out += iterator.next() ?: ""
        }
        return out
    }
}
