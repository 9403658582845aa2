package io.symetor.android.config

import io.symetor.android.core.SymetorConnectionMode

/**
 * Only mode and core are required; bypass and TUN have empty defaults, and DNS policy and smart
 * routing default to null.
 */
data class SymetorConfigInput(
    val mode: SymetorConnectionMode,
    val core: SymetorCoreOutbound,
    /**
     * IP-CIDR and domain-suffix entries routed direct.
     * Empty lists = no bypass.
     */
    val directBypass: SymetorDirectBypass = SymetorDirectBypass(),
    /**
     * TUN profile.
     */
    val tun: SymetorTunProfile = SymetorTunProfile(),
    /**
     * Optional DNS policy.
     */
    val dnsPolicy: SymetorDnsPolicy? = null,
    /**
     * Optional smart-mode routing.
     */
    val smartRouting: SymetorSmartRouting? = null,
)
