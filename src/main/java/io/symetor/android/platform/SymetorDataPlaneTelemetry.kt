/*
 * Gathers data-plane evidence (protect counts, TUN setup, underlying network, local DNS, smart
 * policy, probes and failures) into one immutable SymetorDataPlaneEvidence, published as a
 * StateFlow. Each record method builds the next snapshot with copy inside update, a
 * compare-and-set retry loop, so concurrent writers never lose each other's fields.
 * resetForNewConnection zeroes the counters and the snapshot, so it belongs before a new
 * connection's first records.
 */
package io.symetor.android.platform

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SymetorDataPlaneTelemetry {
    private val mutableEvidence = MutableStateFlow(SymetorDataPlaneEvidence())
    val evidence: StateFlow<SymetorDataPlaneEvidence> = mutableEvidence.asStateFlow()

    /**
     * Counts live in atomics outside the snapshot, and each update copies their latest values in.
     */
    private val protectCalls = AtomicInteger()
    private val protectSuccesses = AtomicInteger()
    private val protectFailures = AtomicInteger()

    fun recordProtectCall() {
        protectCalls.incrementAndGet()
        update { it.copy(protectCallCount = protectCalls.get()) }
    }

    fun recordProtectResult(success: Boolean) {
        if (success) protectSuccesses.incrementAndGet() else protectFailures.incrementAndGet()
        update {
            it.copy(
                protectSuccessCount = protectSuccesses.get(),
                protectFailureCount = protectFailures.get(),
            )
        }
    }

    /**
     * Applied excluded routes read zero without platform support: 3 requested and unsupported
     * gives requested 3, applied 0.
     */
    fun recordTun(request: SymetorTunRequest, mtuApplied: Int, excludeRouteSupported: Boolean, apiLevel: Int = 0) {
        update {
            it.copy(
                tunEstablished = true,
                addressCount = request.addresses.size,
                routeCount = request.routes.size,
                requestedExcludedRouteCount = request.excludedRoutes.size,
                appliedExcludedRouteCount = if (excludeRouteSupported) request.excludedRoutes.size else 0,
                dnsServerCount = request.dnsServers.size,
                mtu = mtuApplied,
                excludeRoutePlatformSupported = excludeRouteSupported,
                deviceApiLevel = apiLevel,
            )
        }
    }

    /**
     * Only the established flag is cleared; counts and MTU from the last recordTun remain.
     */
    fun recordTunReleased() {
        update { it.copy(tunEstablished = false) }
    }

    /**
     * A null network is recorded as transport NONE, an empty interface name and not validated.
     */
    fun recordUnderlying(network: SymetorUnderlyingNetwork?) {
        update {
            it.copy(
                underlyingTransport = (network?.transport ?: SymetorUnderlyingTransport.NONE).name,
                underlyingInterfaceName = network?.interfaceName ?: "",
                underlyingValidated = network?.validated ?: false,
            )
        }
    }

    fun recordVpnNetwork(ready: Boolean) {
        update { it.copy(vpnNetworkReady = ready) }
    }

    /**
     * The transport is taken from the last recordUnderlying call, and a null code clears any
     * earlier code.
     */
    fun recordLocalDns(ready: Boolean, code: String? = null) {
        update {
            it.copy(
                localDnsReady = ready,
                localDnsCode = code,
                localDnsTransport = it.underlyingTransport,
            )
        }
    }

    /**
     * A null code keeps the existing localDnsCode; a non-null one replaces it.
     */
    fun recordSmartPolicy(ready: Boolean, code: String? = null) {
        update { it.copy(smartPolicyReady = ready, localDnsCode = code ?: it.localDnsCode) }
    }

    fun recordProbe(dnsPassed: Boolean, healthPassed: Boolean, readinessCode: String?) {
        update {
            it.copy(
                dnsProbePassed = dnsPassed,
                healthProbePassed = healthPassed,
                lastReadinessCode = readinessCode,
            )
        }
    }

    fun recordFailure(code: String?) {
        update { it.copy(lastFailureCode = code) }
    }

    fun resetForNewConnection() {
        protectCalls.set(0)
        protectSuccesses.set(0)
        protectFailures.set(0)
        mutableEvidence.value = SymetorDataPlaneEvidence()
    }

    fun snapshot(): SymetorDataPlaneEvidence = mutableEvidence.value

    /**
     * Publishes only if the snapshot is unchanged since it was read, else retries, so transform
     * may run repeatedly and must have no side effects.
     */
    private inline fun update(transform: (SymetorDataPlaneEvidence) -> SymetorDataPlaneEvidence) {
        while (true) {
            val current = mutableEvidence.value
            val next = transform(current)
            if (mutableEvidence.compareAndSet(current, next)) return
        }
    }
}
