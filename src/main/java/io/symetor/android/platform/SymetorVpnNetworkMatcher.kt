/*
 * Decides which networks count as this app's VPN.
 */
package io.symetor.android.platform

object SymetorVpnNetworkMatcher {
    fun accept(
        isVpnTransport: Boolean,
        ownerUid: Int?,
        myUid: Int,
        tunnelEstablished: Boolean,
    ): Boolean {
        if (!isVpnTransport) return false
        // A known owner must equal our UID; otherwise accept only once the tunnel is established.
        return if (ownerUid != null) ownerUid == myUid else tunnelEstablished
    }

    fun canMatchVpnNetwork(requiresNotVpn: Boolean, requiresTransportVpn: Boolean): Boolean =
        requiresTransportVpn && !requiresNotVpn
}
