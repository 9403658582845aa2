/*
 * Holds an immutable snapshot of the tunnel data plane's state: interface setup counts, underlying
 * network details, protect call tallies, DNS and probe readiness, and the last failure and
 * readiness codes.
 */
package io.symetor.android.platform

/**
 * Every field has a default, so a no-argument instance reads as no tunnel, all counts zero, both
 * transport fields "NONE" and every code null; copy() can derive an updated snapshot field by
 * field.
 */
data class SymetorDataPlaneEvidence(
    val tunEstablished: Boolean = false,
    val addressCount: Int = 0,
    val routeCount: Int = 0,
    val requestedExcludedRouteCount: Int = 0,
    val appliedExcludedRouteCount: Int = 0,
    val dnsServerCount: Int = 0,
    val mtu: Int = 0,
    val deviceApiLevel: Int = 0,
    val excludeRoutePlatformSupported: Boolean = false,
    val underlyingTransport: String = "NONE",
    val underlyingInterfaceName: String = "",
    val underlyingValidated: Boolean = false,
    val protectCallCount: Int = 0,
    val protectSuccessCount: Int = 0,
    val protectFailureCount: Int = 0,
    val vpnNetworkReady: Boolean = false,
    val localDnsReady: Boolean = false,
    val localDnsCode: String? = null,
    val localDnsTransport: String = "NONE",
    val smartPolicyReady: Boolean = false,
    val dnsProbePassed: Boolean = false,
    val healthProbePassed: Boolean = false,
    val lastFailureCode: String? = null,
    val lastReadinessCode: String? = null
)
