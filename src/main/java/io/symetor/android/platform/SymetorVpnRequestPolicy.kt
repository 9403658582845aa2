/*
 * Shapes the network request the VPN finder registers: VPN transport, with the default not-VPN,
 * trusted and not-restricted requirements removed. describe reports the same policy as plain data.
 */
package io.symetor.android.platform

import android.net.NetworkCapabilities
import android.net.NetworkRequest

object SymetorVpnRequestPolicy {
    /**
     * Default requests carry NOT_VPN, which would exclude every VPN network; canMatchVpnNetwork
     * encodes that requirement.
     */
    val REMOVED_CAPABILITIES: List<Int> = listOf(
        NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
        NetworkCapabilities.NET_CAPABILITY_TRUSTED,
        NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
    )
    val ADDED_CAPABILITIES: List<Int> = emptyList()

    fun apply(builder: NetworkRequest.Builder): NetworkRequest.Builder {
        REMOVED_CAPABILITIES.forEach { capability ->
            builder.removeCapability(capability)
        }
        builder.addTransportType(requiredTransport())
        ADDED_CAPABILITIES.forEach { capability ->
            builder.addCapability(capability)
        }
        return builder
    }

    /**
     * Uses the same lists and transport that apply uses, so the description matches the built
     * request.
     */
    fun describe(): SymetorVpnRequestCapabilities =
        SymetorVpnRequestCapabilities(
            requiredTransport = requiredTransport(),
            removedCapabilities = REMOVED_CAPABILITIES,
            addedCapabilities = ADDED_CAPABILITIES,
        )

    fun requiredTransport(): Int = NetworkCapabilities.TRANSPORT_VPN
}
