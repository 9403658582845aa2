/*
 * Robolectric tests that drive the app through SymetorAppHarness by tapping and waiting for text,
 * then check both the screen and the state behind it. Server-side accounts in app.server are read
 * and changed directly (devices, paid, generation, acknowledged, accessKeyLifetimeMs). App state
 * is read from SymetorRuntime.requireInstance(): the session store, the product session
 * coordinator, the connection provider and the profile repository. Tests that change a server
 * field put it back in a finally block, so the reset happens even when an assertion fails.
 */
package io.symetor.android.product

import io.symetor.android.R
import io.symetor.android.SymetorAppHarness
import io.symetor.android.app.SymetorRuntime
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in, restore, account and sign-out, as a user runs them against the Server A stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SymetorSignInTest {
    private val app = SymetorAppHarness()
    /**
     * getValue throws if the server has no such account, which fails the test at construction.
     */
    private val demo = app.server.accounts.getValue(DEMO)

    @Test
    fun signInShowsTheAccountOnHomeAndRegistersTheDevice() {
        // The count is taken before sign-in, so the test can expect exactly one new device.
        val devices = demo.devices.size
        app.launch().signIn(DEMO, PASSWORD)
        app.waitForText("Demo User · Symetor Plus")
        assertTrue(app.string(R.string.expiry_expired_format, "2026-11-30") in app.texts())
        // Registration finishes after home is shown, so the test polls for it instead of asserting
        // at once.
        app.waitUntil("device registration") { demo.devices.size == devices + 1 }
    }

    @Test
    fun wrongPasswordAndEmptyPasswordStayOnLoginWithTheirErrorCopy() {
        val devices = demo.devices.size
        // A wrong password shows the sign-in error copy.
        app.launch().signIn(DEMO, "wrong-password")
        app.waitForText(app.string(R.string.error_message_sign_in))
        // An empty password gets the connection error copy instead, and no device is registered by
        // either attempt.
        app.signIn(DEMO, "")
        app.waitForText(app.string(R.string.error_message_connection))
        assertTrue(app.string(R.string.login_title) in app.texts())
        assertEquals(devices, demo.devices.size)
    }

    @Test
    fun restartRestoresTheStoredSessionAndRefreshesItNearExpiry() {
        // A five-minute key lifetime makes the stored session count as near expiry on restart; the
        // finally block restores one hour (3_600_000 ms).
        app.server.accessKeyLifetimeMs = 5 * 60_000L
        try {
            app.launch().signIn(DEMO, PASSWORD)
            app.waitForText("Demo User · Symetor Plus")
            // The !! fails the test if sign-in stored no session.
            val before = SymetorRuntime.requireInstance().sessionStore.load()!!.accessKey
            app.restart().waitForText(app.string(R.string.expiry_expired_format, "2026-11-30"))
            // The restart restores the session and replaces its access key.
            assertNotEquals(before, SymetorRuntime.requireInstance().sessionStore.load()!!.accessKey)
        } finally {
            app.server.accessKeyLifetimeMs = 3_600_000L
        }
    }

    @Test
    fun accountScreenShowsTheAccountAndSignsOut() {
        app.launch().signIn(DEMO, PASSWORD)
        app.waitForText("Demo User · Symetor Plus")
        app.tap(app.string(R.string.nav_account))
        val texts = app.texts()
        assertTrue(texts.toString(), listOf("Demo User", "Symetor Plus", app.string(R.string.account_plan_expired)).all { it in texts })
        val coordinator = SymetorRuntime.requireInstance().productSession.coordinator
        // Captured while signed in, so the check after sign-out compares against the earlier
        // generation.
        val signedIn = coordinator.generation()
        app.tap(app.string(R.string.account_action_sign_out))
        app.waitForText(app.string(R.string.login_title))
        // Sign-out clears the stored session, so the restart below lands on login.
        assertNull(SymetorRuntime.requireInstance().sessionStore.load())
        // Requests begun under the signed-in session count as superseded.
        assertTrue(coordinator.isSuperseded(signedIn))
        app.restart()
        assertTrue(app.string(R.string.login_title) in app.texts())
    }

    @Test
    fun disabledDevicesKeepTheirSessionWithTheBlockedCopy() {
        app.launch().signIn("paused@symetor.test", "paused-pass-1")
        app.waitForText(app.string(R.string.error_message_device_disabled))
        // A paused device keeps its session: after a restart the blocked copy shows again, not the
        // login screen.
        app.restart().waitForText(app.string(R.string.error_message_device_disabled))
        app.tap(app.string(R.string.nav_account))
        app.tap(app.string(R.string.account_action_sign_out))
        app.waitForText(app.string(R.string.login_title))
        // An admin-locked account gets a different copy from a user-paused one.
        app.signIn("locked@symetor.test", "locked-pass-1")
        app.waitForText(app.string(R.string.error_message_device_admin_disabled))
    }

    @Test
    fun anAutoReplacedDeviceIsSignedOutWithTheReplacedCopy() {
        app.launch().signIn("replaced@symetor.test", "replaced-pass-1")
        val notice = app.string(R.string.error_message_device_auto_replaced)
        // Both texts must appear on the same screen: the notice stays visible over the login form.
        app.waitUntil("the login screen with the notice") { app.texts().let { notice in it && app.string(R.string.login_title) in it } }
        assertNull(SymetorRuntime.requireInstance().sessionStore.load())
    }

    @Test
    fun theAssignedProfileIsFetchedResolvedAndAcknowledgedOnlyBehindTheGate() {
        app.launch().signIn(DEMO, PASSWORD)
        app.waitForText("Demo User · Symetor Plus")
        val runtime = SymetorRuntime.requireInstance()
        // While the account is unpaid, the connection provider refuses; a different exception or
        // none fails the cast.
        val refused = runCatching { runtime.connectionProvider.configInputFor(SymetorConnectionMode.GLOBAL) }
        assertEquals(SymetorProductError.SUBSCRIPTION_REQUIRED, (refused.exceptionOrNull() as SymetorProductException).code)
        // Because of the refusal, no profile generation is accepted.
        assertNull(runtime.profileRepository.acceptedGeneration())

        demo.paid = true
        try {
            // Once paid, the profile is fetched and resolved to the loopback server address.
            val input = runtime.connectionProvider.configInputFor(SymetorConnectionMode.GLOBAL)
            assertEquals("127.0.0.1", input.core.server)
            assertEquals(demo.generation, runtime.profileRepository.acceptedGeneration())
            // The accepted generation is the server's own, and the server has recorded that same
            // generation as acknowledged.
            assertEquals(demo.generation, demo.acknowledged)
        } finally {
            demo.paid = false
        }
    }

    private companion object {
        const val DEMO = "demo@symetor.test"
        const val PASSWORD = "demo-pass-1"
    }
}
