/*
 * Holds one immutable snapshot of VPN diagnostics: network, tunnel, address and route counts,
 * socket protection results, probe outcomes and final state.
 */
package io.symetor.android.ui

/**
 * Defaults read as missing, not run, zero or false, the two codes start null and finalState starts
 * pending, so a bare instance shows nothing established.
 */
data class SymetorDiagnosticsUiState(
    val vpnNetwork: String = "MISSING",
    val underlying: String = "NONE",
    val tun: String = "NOT_ESTABLISHED",
    val addressCount: Int = 0,
    val routeCount: Int = 0,
    val excludedRoutesApplied: Int = 0,
    val excludedRoutesRequested: Int = 0,
    val mtu: Int = 0,
    val deviceApiLevel: Int = 0,
    val excludeRoutePlatformSupported: Boolean = false,
    val protectSuccess: Int = 0,
    val protectFailures: Int = 0,
    val protect: String = "NOT_RUN",
    val dnsProbe: String = "NOT_RUN",
    val healthProbe: String = "NOT_RUN",
    val localDns: String = "N/A",
    val smartPolicy: String = "N/A",
    val finalState: String = SymetorUiProjection.FINAL_PENDING,
    val failureCauseCode: String? = null,
    val authDiagnosticCode: String? = null,
)
