/*
 * Fixed sample inputs for both connection modes, all pointing at a local SOCKS placeholder core.
 * SMART adds private-range direct bypasses and GLOBAL routes nothing direct. The provider simply
 * delegates to inputFor.
 */
package io.symetor.android.config

import io.symetor.android.core.SymetorConnectionMode

object SymetorFoundationFixtures {
    /**
     * Loopback SOCKS endpoint on port 1080, carrying the adapter's core outbound tag.
     */
    val LOCAL_CORE_PLACEHOLDER = SymetorCoreOutbound(
        type = "socks",
        server = "127.0.0.1",
        serverPort = 1080,
        tag = SymetorConfigAdapter.CORE_OUTBOUND_TAG,
    )

    /**
     * The three private IPv4 ranges go direct, with no domain suffixes.
     */
    val SMART_BYPASS_FIXTURE = SymetorDirectBypass(
        ipCidr = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16"),
        domainSuffix = emptyList(),
    )

    /**
     * The core is copied with a blank type and server and port zero.
     */
    val INVALID_INPUT_FIXTURE = SymetorConfigInput(
        mode = SymetorConnectionMode.SMART,
        core = LOCAL_CORE_PLACEHOLDER.copy(type = "", server = "", serverPort = 0),
    )

    /**
     * SAM conversion wraps inputFor, so the provider returns the same fixtures.
     */
    val provider: SymetorConfigProvider = SymetorConfigProvider { mode -> inputFor(mode) }

    /**
     * The when is used as an expression, so any new mode needs a branch here to compile.
     */
    fun inputFor(mode: SymetorConnectionMode): SymetorConfigInput = when (mode) {
        SymetorConnectionMode.SMART -> SymetorConfigInput(
            mode = SymetorConnectionMode.SMART,
            core = LOCAL_CORE_PLACEHOLDER,
            directBypass = SMART_BYPASS_FIXTURE,
        )
        // An explicit empty bypass, so nothing is routed direct.
        SymetorConnectionMode.GLOBAL -> SymetorConfigInput(
            mode = SymetorConnectionMode.GLOBAL,
            core = LOCAL_CORE_PLACEHOLDER,
            directBypass = SymetorDirectBypass(),
        )
    }
}
