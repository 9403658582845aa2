package io.symetor.android.core

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import io.nekohasekai.libbox.CommandServer
import io.symetor.android.R
import io.symetor.android.SymetorAppHarness
import io.symetor.android.app.SymetorRuntime
import io.symetor.android.core.SymetorConnectionState.CONNECTED_GLOBAL
import io.symetor.android.core.SymetorConnectionState.CONNECTED_SMART
import io.symetor.android.core.SymetorConnectionState.CONNECTING_GLOBAL
import io.symetor.android.core.SymetorConnectionState.DISCONNECTED
import io.symetor.android.core.SymetorConnectionState.PREPARING
import io.symetor.android.product.policy.SymetorInMemoryPolicyAssets
import io.symetor.android.product.policy.SymetorSmartPolicyLoader
import io.symetor.android.ui.RiveColorState
import io.symetor.android.ui.components.SymetorRiveBody
import io.symetor.stubs.SymetorStandIns
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Connect and disconnect through the app as it joins itself, with the device's VPN parts stood in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SymetorConnectTest {
    private lateinit var app: SymetorAppHarness
    private val runtime get() = SymetorRuntime.requireInstance()
    private val state get() = runtime.coreController.state.value
    private val states: MutableList<SymetorConnectionState> = Collections.synchronizedList(mutableListOf())

    @After
    fun unpaid() {
        if (::app.isInitialized) app.server.accounts.getValue("demo@symetor.test").paid = false
    }

    private fun signedIn(paid: Boolean = true, consent: Boolean = true) {
        app = SymetorAppHarness()
        app.server.accounts.getValue("demo@symetor.test").paid = paid
        app.launch().signIn("demo@symetor.test", "demo-pass-1")
        app.waitUntil("home") { app.views().any { it.contentDescription == app.string(R.string.avatar_action_connect) } }
        runtime.coreController.state.onEach { states += it }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        if (consent) ShadowVpnService.setPrepareResult(null)
    }

    private fun connect(mode: SymetorConnectionMode, expect: SymetorConnectionState = SymetorConnectionState.connected(mode)) {
        if (mode == SymetorConnectionMode.GLOBAL) app.tap(app.string(R.string.mode_icon_global))
        app.tap(app.string(R.string.avatar_action_connect))
        awaitState(expect)
    }

    private fun awaitState(expect: SymetorConnectionState) =
        app.waitUntil("$expect (now $state, ${runtime.coreController.lastFailure.value})", 60_000) { state == expect }

    private fun notifications() =
        shadowOf(app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun globalConnectFromTheAvatarAfterConsent() {
        signedIn(consent = false)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        app.tap(app.string(R.string.mode_icon_global))
        app.tap(app.string(R.string.avatar_action_connect))
        assertEquals(DISCONNECTED, state)
        val consent = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        awaitState(CONNECTED_GLOBAL)

        assertEquals(listOf(PREPARING, CONNECTING_GLOBAL, CONNECTED_GLOBAL), states.filter { it != DISCONNECTED })
        val notification = notifications().single()
        assertEquals(app.string(R.string.notification_action_disconnect), notification.actions.single().title)
        app.waitForText(app.string(R.string.status_connected_success))
        val body = app.views().filterIsInstance<SymetorRiveBody>().single()
        assertEquals(RiveColorState.GLOBAL_CONNECTED.value, body.evidence().colorState)
        val config = CommandServer.running().config
        listOf("\"server\": \"127.0.0.1\"", "\"password\": \"demo-hy2-secret\"", "\"server_name\": \"localhost\"")
            .forEach { assertTrue(it, it in config) }
    }

    @Test
    fun smartConnectCarriesThePolicy() {
        signedIn()
        connect(SymetorConnectionMode.SMART)
        val config = CommandServer.running().config
        listOf("\"tag\": \"geosite-geolocation-cn\"", "\"tag\": \"geoip-cn\"", "\"type\": \"local\"", "\"baidu.com\"")
            .forEach { assertTrue(it, it in config) }
        assertTrue(runtime.dataPlaneTelemetry.snapshot().localDnsReady)
    }

    @Test
    fun disconnectFromTheAvatarAndTheNotificationThenConnectAgain() {
        signedIn()
        connect(SymetorConnectionMode.GLOBAL)
        app.tap(app.string(R.string.avatar_action_disconnect))
        awaitState(DISCONNECTED)
        app.waitUntil("service stopped") { notifications().isEmpty() && runtime.tunnelRegistry.current() == null }
        assertTrue(!runtime.dataPlaneTelemetry.snapshot().tunEstablished)
        assertNull(CommandServer.running())

        connect(SymetorConnectionMode.GLOBAL)
        notifications().single().actions.single().actionIntent.send()
        awaitState(DISCONNECTED)
        app.waitUntil("service stopped") { notifications().isEmpty() && runtime.tunnelRegistry.current() == null }
        connect(SymetorConnectionMode.GLOBAL)
    }

    @Test
    fun unpaidAccountMeetsTheGate() {
        signedIn(paid = false)
        app.waitForText(app.string(R.string.expiry_expired_format, "2026-11-30"))
        app.tap(app.string(R.string.avatar_action_connect))
        assertEquals(app.string(R.string.error_message_subscription), ShadowToast.getTextOfLatestToast())
        assertEquals(DISCONNECTED, state)

        runtime.connect(SymetorConnectionMode.GLOBAL)
        awaitState(SymetorConnectionState.FAILED)
        assertEquals("SUBSCRIPTION_REQUIRED", runtime.coreController.lastFailure.value?.code)
        assertEquals(0, runtime.dataPlaneTelemetry.snapshot().protectCallCount)
    }

    @Test
    fun refusedConsentShowsAToast() {
        signedIn(consent = false)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        app.tap(app.string(R.string.avatar_action_connect))
        val consent = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        app.idle()
        assertEquals(app.string(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(DISCONNECTED, state)
    }

    @Test
    fun policyFailingItsPinLeavesGlobalWorking() {
        signedIn()
        val tampered = SymetorInMemoryPolicyAssets()
        SymetorSmartPolicyLoader.hashes().keys.forEach { path ->
            tampered.put(path, app.activity.assets.open("symetor-network-policy/$path").readBytes())
        }
        tampered.put("dns-authority.json", "{}")
        val loader = field(runtime.connectionProvider, "smartPolicyLoader")
        loader.javaClass.getDeclaredField("assets").apply { isAccessible = true }.set(loader, tampered)

        connect(SymetorConnectionMode.SMART, SymetorConnectionState.FAILED)
        app.waitForText(app.string(R.string.error_message_smart_unavailable))
        app.tap(app.string(R.string.nav_diagnostics))
        assertTrue(app.texts().any { it.startsWith("SMART_POLICY_UNAVAILABLE") })
        app.tap(app.string(R.string.nav_back))
        connect(SymetorConnectionMode.GLOBAL)
    }

    @Test
    fun readinessFailureShowsItsCodeOnHomeAndDiagnostics() {
        SymetorStandIns.install()
        System.setProperty("symetor.readiness.canaryHost", "unresolvable.invalid")
        try {
            signedIn()
        } finally {
            System.setProperty("symetor.readiness.canaryHost", "localhost")
        }
        connect(SymetorConnectionMode.GLOBAL, SymetorConnectionState.FAILED)
        app.waitForText(app.string(R.string.error_message_connection))
        app.tap(app.string(R.string.nav_diagnostics))
        assertTrue(app.texts().contains("REMOTE_DNS_UNAVAILABLE · FAILED"))
        app.tap(app.string(R.string.nav_back))
        Thread.sleep(500)
        app.waitForText(app.string(R.string.error_message_connection))
        assertEquals(SymetorConnectionState.FAILED, state)
    }

    @Test
    fun coreStopRequestDisconnects() {
        signedIn()
        connect(SymetorConnectionMode.GLOBAL)
        CommandServer.running().handler.serviceStop()
        awaitState(DISCONNECTED)
        app.waitUntil("connect offered") { app.views().any { it.contentDescription == app.string(R.string.avatar_action_connect) } }
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun diagnosticsShowTheConnectionAndRefreshTheAccount() {
        signedIn()
        connect(SymetorConnectionMode.GLOBAL)
        app.tap(app.string(R.string.nav_diagnostics))
        val ready = app.string(R.string.diag_state_ready)
        val rows = app.texts().zipWithNext().toMap()
        listOf(R.string.diag_tun, R.string.diag_vpn_network, R.string.diag_dns, R.string.diag_control_plane)
            .forEach { assertEquals(ready, rows[app.string(it)]) }
        assertEquals(app.string(R.string.diag_protect_value_format, ready, 1, 0), rows[app.string(R.string.diag_protect)])
        assertEquals("ETHERNET", rows[app.string(R.string.diag_underlying)])

        val expired = app.string(R.string.expiry_expired_format, "2026-11-30")
        app.server.accounts.getValue("demo@symetor.test").paid = false
        app.tap(app.string(R.string.diagnostics_refresh))
        app.tap(app.string(R.string.nav_back))
        app.waitForText(expired)
    }

    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
}
