/*
 * Manages the product account session on the device. Sign-in builds session material from a login
 * response, registers its access key with the log sanitizer and saves it. Restore checks a saved
 * session in a fixed order: an optional key refresh, then an identity check, then a product
 * snapshot. Each failure either becomes an authoritative outcome that can clear local state, or is
 * logged as transient so the session is kept. The session store, the profile repository and the
 * sanitizer's secrets are state shared by sign-in, restore, invalidation and sign-out, and those
 * paths call coordinator.publish() after changing the session.
 */
package io.symetor.android.product

import io.symetor.android.product.api.SymetorDeviceMetadata
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.api.SymetorServerAApi
import io.symetor.android.product.api.SymetorSessionMaterial
import io.symetor.android.product.profile.SymetorProfileRepository
import io.symetor.android.product.security.SymetorInstallationIdentity
import io.symetor.android.product.security.SymetorSessionStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The clock is injectable so expiry checks can be tested, and the default coordinator is built on
 * the same session store that this class reads and writes.
 */
class SymetorProductSession(
    private val api: SymetorServerAApi,
    private val sessionStore: SymetorSessionStore,
    private val installationIdentity: SymetorInstallationIdentity,
    private val profileRepository: SymetorProfileRepository,
    private val sanitizer: SymetorLogSanitizer = SymetorLogSanitizer(),
    private val now: () -> Long = { System.currentTimeMillis() },
    val coordinator: SymetorSessionCoordinator = SymetorSessionCoordinator(sessionStore),
) {
    @Throws(SymetorProductException::class)
    fun currentSession(): SymetorSessionMaterial? = sessionStore.load()

    @Throws(SymetorProductException::class)
    suspend fun signIn(email: String, password: String): SymetorSessionMaterial = withContext(Dispatchers.IO) {
        // The installation identity is created before the first login if needed, so every login is
        // sent with an installation id.
        val identity = installationIdentity.getOrCreate()
        val authenticated = api.login(email = email, password = password, installationId = identity)
        // When the response carries no user, the email stands in as the account id and the display
        // name is empty.
        val material = SymetorSessionMaterial(
            accountId = authenticated.user?.id ?: email,
            displayName = authenticated.user?.displayName.orEmpty(),
            accessKey = authenticated.accessKey,
            expiresAt = authenticated.expiresAt,
        )
        // The key is registered before it is saved or any line is logged, so the sanitizer can
        // mask it from then on.
        sanitizer.registerSecret(material.accessKey)
        sessionStore.save(material)
        // Publishing comes after the save, so observers that read the store see the new session.
        coordinator.publish()
        sanitizer.log(
            TAG,
            "auth sign-in stage=auth_login status=OK",
        )
        material
    }

    @Throws(SymetorProductException::class)
    suspend fun restoreSession(): SymetorSessionRestore = withContext(Dispatchers.IO) {
        // An unreadable record ends restore as AUTH_INVALID with the exception attached, without
        // clearing the store. A store that returns null ends restore as NO_SESSION.
        val stored = try {
            sessionStore.load()
        } catch (exception: SymetorProductException) {
            sanitizer.log(
                TAG,
                "auth restore stage=auth_restore status=LOCAL_RECORD_UNUSABLE",
            )
            return@withContext SymetorSessionRestore(
                outcome = SymetorSessionOutcome.AUTH_INVALID,
                failure = exception,
            )
        }
            ?: return@withContext SymetorSessionRestore(SymetorSessionOutcome.NO_SESSION)
        // Only a session close to expiry is rotated. An authoritative error ends restore at once,
        // while any other failure is logged and restore continues with the existing key.
        if (shouldRefresh(stored)) {
            runCatching { coordinator.rotate(::rotateOnServerA) }
                .onFailure { exception ->
                    if (exception is SymetorProductException) {
                        authoritativeRestoreOutcome(exception)?.let { return@withContext it }
                    }
                    sanitizer.log(
                        TAG,
                        "auth restore stage=auth_refresh status=RETAINED_TRANSIENT",
                    )
                }
        }

        // The result of me() is discarded. The call only serves to surface an auth or device error
        // from the server before the snapshot is fetched.
        runCatching { api.me() }
            .onFailure { exception ->
                val authoritative = (exception as? SymetorProductException)?.let(::authoritativeRestoreOutcome)
                if (authoritative != null) return@withContext authoritative
                sanitizer.log(
                    TAG,
                    "auth restore stage=auth_me status=RETAINED_TRANSIENT",
                )
            }

        val snapshotResult = runCatching { api.productSnapshot() }
        val snapshot = snapshotResult.getOrNull()
        if (snapshot == null) {
            val exception = snapshotResult.exceptionOrNull() as? SymetorProductException
            exception?.let(::authoritativeRestoreOutcome)?.let { return@withContext it }
            sanitizer.log(
                TAG,
                "auth restore stage=product_snapshot status=RETAINED_TRANSIENT",
            )
            // The failure is null when the snapshot error was not a SymetorProductException. The
            // session is kept rather than cleared.
            return@withContext SymetorSessionRestore(
                outcome = SymetorSessionOutcome.AUTH_TEMPORARILY_UNVERIFIED,
                failure = exception,
            )
        }
        // Only the two known access-state strings count as disabled, so any other value, including
        // a missing one, yields RESTORED.
        val outcome = when (snapshot.currentDeviceAccessState) {
            ACCESS_USER_DISABLED -> SymetorSessionOutcome.DEVICE_USER_DISABLED
            ACCESS_ADMIN_DISABLED -> SymetorSessionOutcome.DEVICE_ADMIN_DISABLED
            else -> SymetorSessionOutcome.RESTORED
        }
        if (outcome == SymetorSessionOutcome.RESTORED) {
            sanitizer.log(TAG, "auth restore stage=auth_restore status=OK")
        } else {
            sanitizer.log(
                TAG,
                "auth restore stage=auth_restore status=DEVICE_DISABLED_PENDING",
            )
        }
        // The snapshot is returned even for a disabled device, so callers can still show account
        // details.
        SymetorSessionRestore(outcome = outcome, snapshot = snapshot)
    }

    /** Best-effort only: failures are logged and not rethrown. */
    suspend fun reportDeviceMetadata(metadata: SymetorDeviceMetadata): Unit = withContext(Dispatchers.IO) {
        // A failure here never reaches the caller and does not change the stored session.
        runCatching { api.ensureCurrentDeviceRegistered(metadata) }
            .onSuccess {
                sanitizer.log(
                    TAG,
                    "device metadata stage=device_registration status=OK",
                )
            }
            .onFailure { exception ->
                SymetorSafeLog.failure(
                    tag = TAG,
                    stage = "device_registration",
                    error = exception,
                    "best_effort" to true,
                )
            }
    }

    // Cleanup errors are swallowed, so secrets are cleared and observers are notified even if a
    // store clear failed.
    suspend fun clearInvalidSession(): Unit = withContext(Dispatchers.IO) {
        runCatching { sessionStore.clear() }
        runCatching { profileRepository.clear() }
        sanitizer.clearSecrets()
        coordinator.publish()
        sanitizer.log(
            TAG,
            "auth invalidate stage=auth_invalidate status=LOCAL_CLEARED",
        )
    }

    // Only the key and the expiry are replaced, and the account id and display name are kept. The
    // new key is registered before it is saved.
    private suspend fun rotateOnServerA(current: SymetorSessionMaterial): SymetorSessionMaterial {
        val rotated = api.refresh()
        val next = current.copy(
            accessKey = rotated.accessKey,
            expiresAt = rotated.expiresAt,
        )
        sanitizer.registerSecret(next.accessKey)
        sessionStore.save(next)
        return next
    }

    private fun shouldRefresh(session: SymetorSessionMaterial): Boolean {
        val expiresAt = session.expiresAt ?: return false
        // For example, a key that expires 5 minutes from now gives 300,000 ms, which is at most
        // 600,000, so it is refreshed. An already expired key gives a negative value and is also
        // refreshed. A session with no expiry is never refreshed.
        return expiresAt - now() <= AUTH_REFRESH_AHEAD_MS
    }

    // A null result marks the error as non-authoritative, and callers then treat it as transient
    // and keep the session.
    private fun authoritativeRestoreOutcome(
        exception: SymetorProductException,
    ): SymetorSessionRestore? = when (exception.code) {
        SymetorProductError.AUTH_REQUIRED,
        SymetorProductError.UNAUTHORIZED,
        SymetorProductError.SESSION_INVALID,
        SymetorProductError.SESSION_REVOKED,
        -> invalidate(exception, SymetorSessionOutcome.AUTH_INVALID)
        // An auto-replaced device is cleared locally just like an invalid session, but it reports
        // its own outcome.
        SymetorProductError.DEVICE_AUTO_REPLACED ->
            invalidate(exception, SymetorSessionOutcome.AUTO_REPLACED)
        // Device-disabled codes report the device state without clearing the local session or
        // secrets.
        SymetorProductError.DEVICE_DISABLED,
        SymetorProductError.DEVICE_USER_DISABLED,
        SymetorProductError.DEVICE_ADMIN_DISABLED,
        -> deviceOutcome(exception)
        else -> null
    }

    private fun invalidate(
        exception: SymetorProductException,
        outcome: SymetorSessionOutcome,
    ): SymetorSessionRestore {
        // Each clear runs on its own, so a failing store clear does not stop the profile clear or
        // the secret wipe.
        runCatching { sessionStore.clear() }
        runCatching { profileRepository.clear() }
        sanitizer.clearSecrets()
        coordinator.publish()
        sanitizer.log(
            TAG,
            "auth restore stage=auth_restore status=SESSION_INVALIDATED",
        )
        return SymetorSessionRestore(outcome, failure = exception)
    }

    private fun deviceOutcome(exception: SymetorProductException): SymetorSessionRestore {
        // The generic DEVICE_DISABLED code is reported as user-disabled, and only the admin code
        // maps to admin-disabled.
        val outcome = if (exception.code == SymetorProductError.DEVICE_ADMIN_DISABLED) {
            SymetorSessionOutcome.DEVICE_ADMIN_DISABLED
        } else {
            SymetorSessionOutcome.DEVICE_USER_DISABLED
        }
        return SymetorSessionRestore(outcome = outcome, failure = exception)
    }

    /** Server logout is best-effort; local cleanup failures are rethrown. */
    @Throws(SymetorProductException::class)
    suspend fun signOut(): Unit = withContext(Dispatchers.IO) {
        // A failed server logout is ignored, and local cleanup runs regardless.
        runCatching { api.logout() }
        // Both clears are attempted even if the first one fails, and their failures are collected
        // in order.
        val cleanupFailures = buildList {
            runCatching { sessionStore.clear() }.exceptionOrNull()?.let { add(it.asProductFailure()) }
            runCatching { profileRepository.clear() }.exceptionOrNull()?.let { add(it.asProductFailure()) }
        }
        if (cleanupFailures.isNotEmpty()) {
            SymetorSafeLog.failure(
                tag = TAG,
                stage = "auth_sign_out",
                error = cleanupFailures.first(),
                "cleared" to false,
            )
            // Only the first failure is thrown. On this path the secrets stay registered and no
            // publish happens.
            throw cleanupFailures.first()
        }
        sanitizer.clearSecrets()
        coordinator.publish()
        SymetorSafeLog.event(TAG, "auth_sign_out", "cleared" to true)
    }

    // Errors that are not product errors are wrapped as SECURE_STORE_REMOVE_FAILED, with the
    // original error kept as the cause.
    private fun Throwable.asProductFailure(): SymetorProductException =
        this as? SymetorProductException ?: SymetorProductException(
            code = SymetorProductError.SECURE_STORE_REMOVE_FAILED,
            message = "local secret cleanup failed",
            stage = "secure_store_remove",
            cause = this,
        )

    /** Server A gate fields only. */
    @Throws(SymetorProductException::class)
    suspend fun eligibility(): SymetorEligibility = withContext(Dispatchers.IO) {
        // Without a saved session the result is ineligible and blocked by AUTH_REQUIRED, and no
        // network call is made.
        val session = sessionStore.load()
            ?: return@withContext SymetorEligibility(
                signedIn = false,
                displayName = "",
                accountState = null,
                subscriptionState = null,
                hasSubscription = null,
                eligible = false,
                blockedBy = SymetorProductError.AUTH_REQUIRED,
            )
        // Unlike in restore, a snapshot failure here propagates to the caller.
        val snapshot = api.productSnapshot()
        // A null gate means nothing blocks access, and that null alone decides eligibility.
        val gate = SymetorEntitlementGate.evaluate(snapshot)
        SymetorEligibility(
            signedIn = true,
            displayName = snapshot.accountDisplayName.ifEmpty { session.displayName },
            accountState = snapshot.accountState,
            subscriptionState = snapshot.subscriptionState,
            hasSubscription = snapshot.hasSubscription,
            eligible = gate == null,
            blockedBy = gate,
        )
    }

    // Always returns the same error, whatever the session state is.
    fun smartUnavailableReason(): SymetorProductError =
        SymetorProductError.SMART_REAL_CONNECTION_NOT_READY

    private companion object {
        /**
         * Ten minutes, which is 600,000 ms, before expiry.
         */
        const val AUTH_REFRESH_AHEAD_MS = 10 * 60 * 1_000L
        const val ACCESS_USER_DISABLED = "user_disabled"
        const val ACCESS_ADMIN_DISABLED = "admin_disabled"
        const val TAG = "SymetorProduct"
    }
}
