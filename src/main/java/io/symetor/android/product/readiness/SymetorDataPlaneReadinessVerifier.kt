/*
 * Decides whether a started VPN connection actually carries traffic, with every stage sharing one
 * 20-second window. verify checks in order that the tunnel is established, that an underlying
 * transport exists, that local DNS is ready (SMART mode only) and that a VPN network can be
 * obtained. It then repeatedly resolves a canary host and requests control-plane health through
 * that network. Telemetry is read for tunnel, transport and protect evidence and written after
 * each stage. Every failure goes through fail, which records and logs the code before returning
 * it.
 */
package io.symetor.android.product.readiness

import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorConnectionReadinessVerifier
import io.symetor.android.core.SymetorReadinessResult
import io.symetor.android.platform.SymetorDataPlaneTelemetry
import io.symetor.android.platform.SymetorLocalDnsReadinessProbe
import io.symetor.android.platform.SymetorVpnNetworkProvider
import io.symetor.android.product.SymetorSafeLog
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorServerAOrigin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SymetorDataPlaneReadinessVerifier(
    private val networkProvider: SymetorVpnNetworkProvider,
    private val telemetry: SymetorDataPlaneTelemetry,
    private val localDnsReadiness: SymetorLocalDnsReadinessProbe? = null,
    private val dnsCanaryHost: String = System.getProperty("symetor.readiness.canaryHost") ?: SymetorServerAOrigin.READINESS_DNS_CANARY_HOST,
    private val controlPlaneOrigin: String = System.getProperty("symetor.readiness.origin") ?: SymetorServerAOrigin.PUBLIC_API_ORIGIN,
    private val controlPlanePath: String = SymetorServerAOrigin.READINESS_CONTROL_PLANE_PATH,
    private val vpnNetworkWaitMillis: Long = VPN_NETWORK_WAIT_MILLIS,
    private val underlyingWaitMillis: Long = UNDERLYING_NETWORK_WAIT_MILLIS,
) : SymetorConnectionReadinessVerifier {
    override suspend fun verify(mode: SymetorConnectionMode): SymetorReadinessResult = withContext(Dispatchers.IO) {
        // The deadline is computed once, and later waits are capped with remainingMillis so all
        // stages share the same window.
        val deadline = System.currentTimeMillis() + READINESS_WINDOW_MILLIS
        if (!telemetry.snapshot().tunEstablished) return@withContext fail(SymetorProductError.TUN_NOT_ESTABLISHED)
        if (!awaitUnderlyingTransport(deadline)) return@withContext fail(SymetorProductError.UNDERLYING_NETWORK_UNAVAILABLE)
        if (mode == SymetorConnectionMode.SMART) {
            // remainingMillis never exceeds the 20000 ms window here, so toInt cannot overflow.
            // Without a probe, localDns is null and the mode fails with LOCAL_DNS_UNAVAILABLE.
            val localDns = localDnsReadiness?.ensureReady(remainingMillis(deadline).toInt())
            if (localDns == null || !localDns.ready) {
                telemetry.recordLocalDns(false, localDns?.code ?: "LOCAL_DNS_UNAVAILABLE")
                return@withContext fail(SymetorProductError.LOCAL_DNS_UNAVAILABLE)
            }
            telemetry.recordLocalDns(true)
        }
        // The wait is the smaller of the configured wait and the time left. For example, with 17 s
        // left the 5000 ms limit applies, and with 2 s left only 2000 ms.
        val channel = networkProvider.awaitVpnNetwork(minOf(vpnNetworkWaitMillis, remainingMillis(deadline))) ?: run {
            telemetry.recordVpnNetwork(false)
            return@withContext fail(SymetorProductError.VPN_NETWORK_UNAVAILABLE)
        }
        telemetry.recordVpnNetwork(true)
        var attempt = 0
        var dnsReady = false
        // With a 1000 ms pause and up to two 4000 ms probes per attempt, the deadline normally
        // ends the loop long before MAX_ATTEMPTS.
        while (System.currentTimeMillis() < deadline && attempt < MAX_ATTEMPTS) {
            attempt += 1
            val resolved = channel.resolve(dnsCanaryHost, PROBE_TIMEOUT_MILLIS)
            // Only the last attempt's DNS result is kept, and it alone selects the final error
            // code.
            dnsReady = resolved
            telemetry.recordProbe(dnsPassed = resolved, healthPassed = false, readinessCode = null)
            if (resolved) {
                val status = channel.requestHealthStatus("$controlPlaneOrigin$controlPlanePath", PROBE_TIMEOUT_MILLIS)
                // Any HTTP response below 500 means the control plane is reachable.
                val healthReady = status in 1..499
                telemetry.recordProbe(dnsPassed = true, healthPassed = healthReady, readinessCode = null)
                if (healthReady) {
                    val evidence = telemetry.snapshot()
                    // A healthy response is not enough. At least one protect call and no protect
                    // failure are required, otherwise this fails at once without retrying.
                    if (evidence.protectCallCount <= 0 || evidence.protectFailureCount > 0) {
                        return@withContext fail(SymetorProductError.CORE_OUTBOUND_PROTECTION_MISSING)
                    }
                    telemetry.recordProbe(dnsPassed = true, healthPassed = true, readinessCode = null)
                    SymetorSafeLog.event(
                        TAG,
                        STAGE,
                        "result" to "READY",
                        "attempt" to attempt,
                        "mode" to mode,
                        "protect_success" to evidence.protectSuccessCount,
                    )
                    return@withContext SymetorReadinessResult.READY
                }
            }
            // Sleeps only if the next attempt would still start before the deadline. For example,
            // with 600 ms left the loop breaks instead.
            if (System.currentTimeMillis() + RETRY_INTERVAL_MILLIS < deadline) delay(RETRY_INTERVAL_MILLIS) else break
        }
        // DNS passing on the last attempt with health failing gives CONTROL_PLANE_UNREACHABLE;
        // otherwise the DNS failure is reported.
        fail(
            code = if (dnsReady) SymetorProductError.CONTROL_PLANE_UNREACHABLE else SymetorProductError.REMOTE_DNS_UNAVAILABLE,
            attempts = attempt,
        )
    }

    /**
     * Returns true at once if a transport is already usable. Otherwise it polls every 50 ms for
     * min(5000, remaining) ms, then checks one last time.
     */
    private suspend fun awaitUnderlyingTransport(deadline: Long): Boolean {
        if (isUnderlyingUsable(telemetry.snapshot().underlyingTransport)) return true
        val underlyingDeadline = System.currentTimeMillis() +
            minOf(underlyingWaitMillis, remainingMillis(deadline))
        while (System.currentTimeMillis() < underlyingDeadline) {
            delay(UNDERLYING_POLL_INTERVAL_MILLIS)
            if (isUnderlyingUsable(telemetry.snapshot().underlyingTransport)) return true
        }
        return isUnderlyingUsable(telemetry.snapshot().underlyingTransport)
    }

    private fun isUnderlyingUsable(transport: String): Boolean {
        // An empty string or "NONE" both count as having no transport.
        return transport.isNotEmpty() && transport != "NONE"
    }

    /**
     * Clamped at zero so calls made after the deadline ask for no wait instead of a negative one.
     */
    private fun remainingMillis(deadline: Long): Long = (deadline - System.currentTimeMillis()).coerceAtLeast(0L)

    private fun fail(code: SymetorProductError, attempts: Int = 0): SymetorReadinessResult {
        // Re-records the latest DNS and health flags together with the error code, then counts the
        // failure. attempts stays 0 for failures before the probe loop.
        telemetry.recordProbe(telemetry.snapshot().dnsProbePassed, telemetry.snapshot().healthProbePassed, code.name)
        telemetry.recordFailure(code.name)
        SymetorSafeLog.warn(TAG, STAGE, "result" to "NOT_READY", "code" to code.name, "attempt" to attempts)
        return SymetorReadinessResult.failed(code.name)
    }

    companion object {
        private const val TAG = "SymetorReadiness"
        private const val STAGE = "data_plane_readiness"
        const val VPN_NETWORK_WAIT_MILLIS = 5000L
        const val UNDERLYING_NETWORK_WAIT_MILLIS = 5000L
        const val UNDERLYING_POLL_INTERVAL_MILLIS = 50L
        const val READINESS_WINDOW_MILLIS = 20000L
        const val PROBE_TIMEOUT_MILLIS = 4000
        const val RETRY_INTERVAL_MILLIS = 1000L
        const val MAX_ATTEMPTS = 120
    }
}
