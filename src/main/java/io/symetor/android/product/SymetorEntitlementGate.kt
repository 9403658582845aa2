/*
 * Decides whether a product snapshot permits use by running ordered checks that throw
 * SymetorProductException tagged with a stage label. requireEligible first runs
 * requireDeviceAccessAllowed, then checks the account state, whether a subscription exists, and
 * the subscription state. evaluate runs the same sequence and turns a thrown exception into its
 * error code, or into null when every check passes.
 */
package io.symetor.android.product

import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.api.SymetorProductSnapshot

/**
 * Gate for product use. Each check throws SymetorProductException carrying the caller's stage label,
 * and the first failing check decides which error is reported.
 */
object SymetorEntitlementGate {
    private const val STAGE = "entitlement"
    const val STATE_ACTIVE = "ACTIVE"
    const val ACCESS_ALLOWED = "allowed"
    const val ACCESS_USER_DISABLED = "user_disabled"
    const val ACCESS_ADMIN_DISABLED = "admin_disabled"

    fun requireEligible(
        snapshot: SymetorProductSnapshot,
        stage: String = STAGE,
    ) {
        // Device access is checked before the account, so a disabled device on an inactive account
        // reports a device error rather than ACCOUNT_NOT_ACTIVE.
        requireDeviceAccessAllowed(snapshot, stage)
        if (snapshot.accountState != STATE_ACTIVE) {
            throw SymetorProductException(
                SymetorProductError.ACCOUNT_NOT_ACTIVE,
                "account is not active",
                stage,
            )
        }
        if (!snapshot.hasSubscription) {
            throw SymetorProductException(
                SymetorProductError.SUBSCRIPTION_REQUIRED,
                "an active subscription is required",
                stage,
            )
        }
        // A missing subscription and an inactive one both map to SUBSCRIPTION_REQUIRED, and only
        // the message tells them apart.
        if (snapshot.subscriptionState != STATE_ACTIVE) {
            throw SymetorProductException(
                SymetorProductError.SUBSCRIPTION_REQUIRED,
                "subscription is not active",
                stage,
            )
        }
    }

    fun requireDeviceAccessAllowed(
        snapshot: SymetorProductSnapshot,
        stage: String = STAGE,
    ) {
        // Any other access state, including ACCESS_ALLOWED or an unrecognised string, falls
        // through without throwing.
        when (snapshot.currentDeviceAccessState) {
            ACCESS_USER_DISABLED -> throw SymetorProductException(
                SymetorProductError.DEVICE_USER_DISABLED,
                "this device is disabled by the account owner",
                stage,
            )
            ACCESS_ADMIN_DISABLED -> throw SymetorProductException(
                SymetorProductError.DEVICE_ADMIN_DISABLED,
                "this device is disabled by an administrator",
                stage,
            )
        }
    }

    /**
     * evaluate always uses the default stage label, and it catches only SymetorProductException,
     * so any other exception still propagates to the caller.
     */
    fun evaluate(snapshot: SymetorProductSnapshot): SymetorProductError? =
        try {
            requireEligible(snapshot)
            null
        } catch (error: SymetorProductException) {
            error.code
        }
}
