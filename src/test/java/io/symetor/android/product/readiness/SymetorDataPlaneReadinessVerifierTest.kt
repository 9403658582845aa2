/*
 * Tests SymetorDataPlaneReadinessVerifier with real SymetorDataPlaneTelemetry, filled in by hand,
 * and fakes for the VPN network and its probe channel. Each test records telemetry step by step to
 * make one stage fail and checks that stage's code. The channel logs each host and URL it probes
 * in probed, so the order of probes can be checked.
 */
package io.symetor.android.product.readiness

import io.symetor.android.core.SymetorConnectionMode.GLOBAL
import io.symetor.android.core.SymetorConnectionMode.SMART
import io.symetor.android.core.SymetorReadinessResult
import io.symetor.android.platform.SymetorDataPlaneTelemetry
import io.symetor.android.platform.SymetorIpPrefix
import io.symetor.android.platform.SymetorLocalDnsReadiness
import io.symetor.android.platform.SymetorLocalDnsReadinessProbe
import io.symetor.android.platform.SymetorTunRequest
import io.symetor.android.platform.SymetorUnderlyingNetwork
import io.symetor.android.platform.SymetorUnderlyingTransport
import io.symetor.android.platform.SymetorVpnNetworkProvider
import io.symetor.android.platform.SymetorVpnProbeChannel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each readiness stage fails with its own code; a reachable server and protected sockets make it ready. */
@RunWith(RobolectricTestRunner::class)
class SymetorDataPlaneReadinessVerifierTest {
    private val telemetry = SymetorDataPlaneTelemetry()
    private var vpnNetwork = true
    /**
     * 404 is the default because any status below 500 counts as the server answering.
     */
    private var healthStatus = 404
    private var localDnsReady = true
    private val probed = mutableListOf<String>()

    private val channel = object : SymetorVpnProbeChannel {
        override val networkLabel = "tun0"
        // Resolution always succeeds; only the probe order is checked.
        override fun resolve(host: String, timeoutMillis: Int) = true.also { probed += host }
        override fun requestHealthStatus(url: String, timeoutMillis: Int) = healthStatus.also { probed += url }
    }
    private val verifier = SymetorDataPlaneReadinessVerifier(
        networkProvider = object : SymetorVpnNetworkProvider {
            // With vpnNetwork false the provider returns null, which stands for the network not
            // appearing.
            override suspend fun awaitVpnNetwork(timeoutMillis: Long) = channel.takeIf { vpnNetwork }
            override fun release() = Unit
        },
        telemetry = telemetry,
        localDnsReadiness = SymetorLocalDnsReadinessProbe { SymetorLocalDnsReadiness(localDnsReady, "LOCAL_DNS_UNAVAILABLE".takeUnless { localDnsReady }) },
        dnsCanaryHost = "canary.test",
        controlPlaneOrigin = "https://origin.test",
        underlyingWaitMillis = 100,
    )

    private fun verify(mode: io.symetor.android.core.SymetorConnectionMode = GLOBAL) = runBlocking { verifier.verify(mode) }

    /**
     * Records a tun, an ethernet underlying network, and one protect call that succeeded, which is
     * every stage the verifier reads from telemetry.
     */
    private fun establish() {
        val prefix = SymetorIpPrefix("172.19.0.1", 30)
        telemetry.recordTun(SymetorTunRequest("s", listOf(prefix), emptyList(), listOf(prefix), emptyList(), 9000, emptyList(), emptyList()), 9000, true)
        telemetry.recordUnderlying(SymetorUnderlyingNetwork(SymetorUnderlyingTransport.ETHERNET, "eth0", 2, true, false))
        telemetry.recordProtectCall()
        telemetry.recordProtectResult(true)
    }

    @Test
    fun readyWhenTheServerAnswersBelow500() {
        establish()
        assertEquals(SymetorReadinessResult.READY, verify(SMART))
        // The DNS canary is resolved first, then the origin's /health path is requested.
        assertEquals(listOf("canary.test", "https://origin.test/health"), probed)
    }

    @Test
    fun eachMissingStageHasItsCode() {
        // With nothing recorded, the tun stage fails first.
        assertEquals("TUN_NOT_ESTABLISHED", verify().code)
        val prefix = SymetorIpPrefix("172.19.0.1", 30)
        telemetry.recordTun(SymetorTunRequest("s", listOf(prefix), emptyList(), listOf(prefix), emptyList(), 9000, emptyList(), emptyList()), 9000, true)
        // A tun without an underlying network fails at the next stage.
        assertEquals("UNDERLYING_NETWORK_UNAVAILABLE", verify().code)
        establish()
        localDnsReady = false
        assertEquals("LOCAL_DNS_UNAVAILABLE", verify(SMART).code)
        // The local DNS failure is also written into the telemetry snapshot.
        assertEquals("LOCAL_DNS_UNAVAILABLE", telemetry.snapshot().localDnsCode)
        vpnNetwork = false
        // With local DNS still failing, GLOBAL mode reports the missing VPN network.
        assertEquals("VPN_NETWORK_UNAVAILABLE", verify().code)
    }

    @Test
    fun aFailedProtectIsNotReady() {
        establish()
        // A later failed protect result overrides the earlier success.
        telemetry.recordProtectResult(false)
        assertEquals("CORE_OUTBOUND_PROTECTION_MISSING", verify().code)
    }
}
