/*
 * Holds sign-in, account and subscription state, whether the user is eligible, and any blocking
 * error.
 */
package io.symetor.android.product

import io.symetor.android.product.api.SymetorProductError

data class SymetorEligibility(
    val signedIn: Boolean,
    val displayName: String,
    val accountState: String?,
    val hasSubscription: Boolean?,
    val subscriptionState: String?,
    val eligible: Boolean,
    val blockedBy: SymetorProductError?,
)
