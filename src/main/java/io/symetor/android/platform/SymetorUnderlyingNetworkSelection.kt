/*
 * Picks one network from the candidates. It drops those with an empty interface name, a negative
 * index or transport NONE, and returns null if none remain.
 */
package io.symetor.android.platform

import kotlin.comparisons.compareBy

object SymetorUnderlyingNetworkSelection {
    fun choose(candidates: Collection<SymetorUnderlyingNetwork>): SymetorUnderlyingNetwork? =
        candidates
            .filter { it.interfaceName.isNotEmpty() && it.interfaceIndex >= 0 }
            .filter { it.transport != SymetorUnderlyingTransport.NONE }
            .minWithOrNull(
                compareBy<SymetorUnderlyingNetwork> { if (it.validated) 0 else 1 }
                    .thenBy { it.transport.rank() }
                    .thenBy { it.interfaceName },
            )

    private fun SymetorUnderlyingTransport.rank(): Int =
        when (this) {
            SymetorUnderlyingTransport.WIFI -> 0
            SymetorUnderlyingTransport.ETHERNET -> 1
            SymetorUnderlyingTransport.CELLULAR -> 2
            SymetorUnderlyingTransport.OTHER -> 3
            SymetorUnderlyingTransport.NONE -> 4
        }
}
