/*
 * Tests SymetorCoreController against fakes that append a name to the shared calls list on each
 * call, so each test checks both the final state and the exact order of core and tunnel
 * operations. The fakes read the stopFails, closeFails, readiness and beforeReadiness knobs at
 * call time, so a test can flip them between steps. Dispatchers.Unconfined as the core dispatcher
 * runs core work in the calling thread, so a connect or disconnect inside runBlocking has finished
 * by the time it returns. JUnit builds a new instance per test, so the log and knobs start empty
 * each time.
 */
package io.symetor.android.core

import io.symetor.android.config.SymetorConfigAdapter
import io.symetor.android.config.SymetorConfigInput
import io.symetor.android.config.SymetorCoreOutbound
import io.symetor.android.config.SymetorTunProfile
import io.symetor.android.core.SymetorConnectionMode.GLOBAL
import io.symetor.android.core.SymetorConnectionMode.SMART
import io.symetor.android.core.SymetorConnectionState.CONNECTED_GLOBAL
import io.symetor.android.core.SymetorConnectionState.CONNECTED_SMART
import io.symetor.android.core.SymetorConnectionState.DISCONNECTED
import io.symetor.android.core.SymetorConnectionState.FAILED
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The controller's branches, with the core, the tunnel and readiness played by fakes that log what they are asked. */
class SymetorCoreControllerTest {
    /**
     * Expectations compare the whole list, so an extra, missing or reordered call fails a test.
     */
    private val calls = mutableListOf<String>()
    /**
     * The fake logs "stop" before throwing, so a failed stop still shows in calls.
     */
    private var stopFails = false
    private var closeFails = false
    /**
     * Read on every verify, so a test can fail one connect and let the next succeed.
     */
    private var readiness = SymetorReadinessResult.READY
    /**
     * Runs before the readiness result is returned; a test uses it to hold verify mid-connect.
     */
    private var beforeReadiness: suspend () -> Unit = {}

    private val runtime = object : SymetorCoreRuntime {
        override fun start(configJson: String) { calls += "start" }
        override fun stop() { calls += "stop"; if (stopFails) throw SymetorCoreException("stop") }
        override fun close() { calls += "close"; if (closeFails) throw SymetorCoreException("close") }
    }
    private val gateway = object : SymetorVpnGateway {
        override suspend fun prepareTunnel(mode: SymetorConnectionMode) { calls += "prepare" }
        override suspend fun releaseTunnel() { calls += "release" }
    }
    /**
     * Every mode gets the same socks outbound on loopback port 1080 and a /30 tun address; only
     * the mode differs.
     */
    private val controller = SymetorCoreController(
        runtime = runtime,
        configAdapter = SymetorConfigAdapter(),
        configProvider = { mode ->
            SymetorConfigInput(mode, SymetorCoreOutbound("socks", "127.0.0.1", 1080), tun = SymetorTunProfile(listOf("172.19.0.1/30")))
        },
        gateway = gateway,
        readinessVerifier = object : SymetorConnectionReadinessVerifier {
            // The hook finishes first and readiness is read after it, so a change made during the
            // hook is what verify returns.
            override suspend fun verify(mode: SymetorConnectionMode): SymetorReadinessResult = beforeReadiness().let { readiness }
        },
        coreDispatcher = Dispatchers.Unconfined,
    )

    @Test
    fun repeatConnectCoalescesAndModeSwitchStopsFirst() = runBlocking {
        controller.connect(GLOBAL)
        // A second connect in the same mode adds no calls.
        controller.connect(GLOBAL)
        assertEquals(listOf("prepare", "start"), calls)
        // A mode switch stops the core and releases the tunnel before preparing and starting
        // again.
        controller.connect(SMART)
        assertEquals(CONNECTED_SMART, controller.state.value)
        assertEquals(listOf("prepare", "start", "stop", "release", "prepare", "start"), calls)
    }

    @Test
    fun notReadyFailsWithItsCodeAndTearsDown() = runBlocking {
        // The core was already started when readiness fails, so the failure still needs stop and
        // release.
        readiness = SymetorReadinessResult.failed("VPN_NETWORK_UNAVAILABLE")
        controller.connect(GLOBAL)
        assertEquals(FAILED, controller.state.value)
        // The failure keeps the verifier's code and names the stage as data_plane_readiness.
        assertEquals(SymetorFailure("VPN_NETWORK_UNAVAILABLE", "data_plane_readiness"), controller.lastFailure.value)
        assertEquals(listOf("prepare", "start", "stop", "release"), calls)
        readiness = SymetorReadinessResult.READY
        controller.connect(GLOBAL)
        assertEquals(CONNECTED_GLOBAL, controller.state.value)
        // A later successful connect clears the earlier failure.
        assertEquals(null, controller.lastFailure.value)
    }

    @Test
    fun stopDuringConnectEndsDisconnected() = runBlocking {
        val verifying = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        // verifying tells the test that verify was entered; release keeps it parked until the test
        // allows it.
        beforeReadiness = { verifying.complete(Unit); release.await() }
        // Runs on Dispatchers.Default so its blocking await does not hold the runBlocking thread.
        val connect = async(Dispatchers.Default) { controller.connect(GLOBAL) }
        verifying.await()
        // Unconfined starts the disconnect at once on this thread, while the connect is still
        // parked.
        val disconnect = async(Dispatchers.Unconfined) { controller.disconnect() }
        release.complete(Unit)
        connect.await(); disconnect.await()
        assertEquals(DISCONNECTED, controller.state.value)
        // Only one stop and one release: the interrupted connect and the disconnect share a single
        // teardown.
        assertEquals(listOf("prepare", "start", "stop", "release"), calls)
    }

    @Test
    fun failedStopFallsBackToCloseAndAFailedCloseIsRetried() = runBlocking {
        controller.connect(GLOBAL)
        stopFails = true
        closeFails = true
        controller.disconnect()
        // stop threw, the fallback close threw too, and the state ends as FAILED; release still
        // ran.
        assertEquals(FAILED, controller.state.value)
        closeFails = false
        // The retry runs stop, close and release again; with close now working it ends
        // DISCONNECTED.
        controller.disconnect()
        assertEquals(DISCONNECTED, controller.state.value)
        assertEquals(listOf("prepare", "start", "stop", "close", "release", "stop", "close", "release"), calls)
    }

    @Test
    fun serviceDestroyedWhileConnectedClosesTheCore() = runBlocking {
        controller.connect(GLOBAL)
        controller.onServiceDestroyed()
        assertEquals(DISCONNECTED, controller.state.value)
        // Destroying the service tears down as a disconnect would, then closes the core last.
        assertEquals(listOf("prepare", "start", "stop", "release", "close"), calls)
    }
}
