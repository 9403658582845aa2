/*
 * Tests how SymetorServerAApi turns a status and JSON body into a SymetorProductError, and the
 * order of SymetorEntitlementGate's checks. The fake transport answers every request with the
 * current status and body fields. refusal() sets those fields, runs one API call and returns the
 * code of the SymetorProductException it throws.
 */
package io.symetor.android.product.api

import io.symetor.android.product.SymetorEntitlementGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How Server A's refusals map to product errors, and the entitlement gate's order of checks. */
class SymetorServerAApiTest {
    private var status = 200
    private var body = ""
    /**
     * The origin is never contacted; every request goes to the fake transport.
     */
    private val api = SymetorServerAApi(
        origin = "https://api.server.example",
        transport = object : SymetorHttpTransport {
            override fun request(request: SymetorHttpRequest) = SymetorHttpResponse(status, "application/json", body)
        },
        sessionProvider = { SymetorSessionMaterial(accountId = "a", displayName = "", accessKey = "key-1", expiresAt = null) },
        fingerprintProvider = { "fingerprint-0001" },
    )

    private fun refusal(status: Int, body: String, call: SymetorServerAApi.() -> Unit): SymetorProductError {
        this.status = status
        this.body = body
        return try {
            api.call()
            // error throws IllegalStateException, which the catch below does not take, so a call
            // that succeeds fails the test.
            error("the call was not refused")
        } catch (exception: SymetorProductException) {
            exception.code
        }
    }

    @Test
    fun authRoutesNameCredentialsOnlyOnAuthStatuses() {
        val login: SymetorServerAApi.() -> Unit = { login("a@b.test", "pw", "installation-1") }
        // INVALID_CREDENTIALS is trusted only on 403; the same code on 400 maps to
        // INVALID_REQUEST.
        assertEquals(SymetorProductError.INVALID_CREDENTIALS, refusal(403, """{"ok":false,"code":"INVALID_CREDENTIALS"}""", login))
        assertEquals(SymetorProductError.INVALID_REQUEST, refusal(400, """{"ok":false,"code":"INVALID_CREDENTIALS"}""", login))
        // With no code, 401 maps to AUTH_REQUIRED and 503 to CONTROL_PLANE_UNAVAILABLE.
        assertEquals(SymetorProductError.AUTH_REQUIRED, refusal(401, """{"ok":false}""", login))
        assertEquals(SymetorProductError.CONTROL_PLANE_UNAVAILABLE, refusal(503, """{"ok":false}""", login))
        // "ok":true on an error status is rejected as a schema error, and so is ok sent as a
        // string even on 200.
        assertEquals(SymetorProductError.SERVER_A_SCHEMA_REJECTED, refusal(500, """{"ok":true}""", login))
        assertEquals(SymetorProductError.SERVER_A_SCHEMA_REJECTED, refusal(200, """{"ok":"true"}""", login))
    }

    @Test
    fun productRoutesPutDeviceOutcomesFirstThenCodesThenStatus() {
        val profile: SymetorServerAApi.() -> Unit = { assignedProfile() }
        // Device fields (deviceState, reason, replacementReason) win over the code: a
        // SUBSCRIPTION_REQUIRED body with a replacement reason gives DEVICE_AUTO_REPLACED.
        assertEquals(SymetorProductError.DEVICE_USER_DISABLED, refusal(403, """{"ok":false,"code":"DEVICE_DISABLED","deviceState":"USER_DISABLED"}""", profile))
        assertEquals(SymetorProductError.DEVICE_ADMIN_DISABLED, refusal(403, """{"ok":false,"code":"DEVICE_ACCESS_ADMIN_LOCKED","reason":"ADMIN_DISABLED"}""", profile))
        assertEquals(SymetorProductError.DEVICE_AUTO_REPLACED, refusal(401, """{"ok":false,"code":"SUBSCRIPTION_REQUIRED","replacementReason":"DEVICE_AUTO_REPLACED"}""", profile))
        // Without device fields, the same SUBSCRIPTION_REQUIRED code splits by status: 401 gives
        // UNAUTHORIZED and 403 gives SUBSCRIPTION_REQUIRED.
        assertEquals(SymetorProductError.UNAUTHORIZED, refusal(401, """{"ok":false,"code":"SUBSCRIPTION_REQUIRED"}""", profile))
        assertEquals(SymetorProductError.SUBSCRIPTION_REQUIRED, refusal(403, """{"ok":false,"code":"SUBSCRIPTION_REQUIRED"}""", profile))
        // An unregistered device means the client must authenticate again.
        assertEquals(SymetorProductError.AUTH_REQUIRED, refusal(403, """{"ok":false,"code":"DEVICE_NOT_REGISTERED"}""", profile))
        // With no code, 410 means the profile expired and 404 falls back to
        // CONTROL_PLANE_UNAVAILABLE.
        assertEquals(SymetorProductError.PROFILE_EXPIRED, refusal(410, """{"ok":false}""", profile))
        assertEquals(SymetorProductError.CONTROL_PLANE_UNAVAILABLE, refusal(404, """{"ok":false}""", profile))
    }

    @Test
    fun theGateChecksDeviceThenAccountThenSubscription() {
        val paid = SymetorProductSnapshot("A", "ACTIVE", true, "ACTIVE", "Plus", null, "REGISTERED", 1, 5, "allowed")
        // null means the gate allows the paid snapshot.
        assertNull(SymetorEntitlementGate.evaluate(paid))
        // A device that an admin disabled wins over a suspended account; the lowercase access
        // state is still recognised.
        assertEquals(SymetorProductError.DEVICE_ADMIN_DISABLED, SymetorEntitlementGate.evaluate(paid.copy(accountState = "SUSPENDED", currentDeviceAccessState = "admin_disabled")))
        // A suspended account wins over a missing subscription.
        assertEquals(SymetorProductError.ACCOUNT_NOT_ACTIVE, SymetorEntitlementGate.evaluate(paid.copy(accountState = "SUSPENDED", hasSubscription = false)))
        assertEquals(SymetorProductError.SUBSCRIPTION_REQUIRED, SymetorEntitlementGate.evaluate(paid.copy(hasSubscription = false)))
        // A subscription in GRACE is refused like a missing one.
        assertEquals(SymetorProductError.SUBSCRIPTION_REQUIRED, SymetorEntitlementGate.evaluate(paid.copy(subscriptionState = "GRACE")))
    }
}
