package io.symetor.android.ui

import io.symetor.android.product.api.SymetorProductSnapshot

/**
 * Account and subscription facts for the current session.
 */
data class SymetorSessionSnapshot(
    val expiresAt: Long? = null,
    val planName: String? = null,
    val accountName: String? = null,
    val eligible: Boolean? = null,
    val loaded: Boolean = false,
    /** Access state of the current device from the product snapshot. */
    val deviceAccessState: String? = null,
    val failureCode: String? = null,
) {
    companion object {
        /** Device access states that make the current device ineligible. */
        const val ACCESS_ADMIN_DISABLED = "admin_disabled"
        const val ACCESS_USER_DISABLED = "user_disabled"

        /**
         * Builds a loaded snapshot. The session is eligible only with an
         * active account, an active subscription, and a current device that
         * is neither user- nor admin-disabled.
         */
        fun from(snapshot: SymetorProductSnapshot): SymetorSessionSnapshot {
            // eligible is never null here. A null eligible marks a snapshot not yet loaded.
            // failureCode stays null.
            return SymetorSessionSnapshot(
                expiresAt = snapshot.subscriptionExpiresAt,
                planName = snapshot.planDisplayName,
                accountName = snapshot.accountDisplayName,
                eligible = snapshot.accountState == "ACTIVE" &&
                    snapshot.hasSubscription &&
                    snapshot.subscriptionState == "ACTIVE" &&
                    snapshot.currentDeviceAccessState != ACCESS_USER_DISABLED &&
                    snapshot.currentDeviceAccessState != ACCESS_ADMIN_DISABLED,
                loaded = true,
                deviceAccessState = snapshot.currentDeviceAccessState,
            )
        }
    }
}
