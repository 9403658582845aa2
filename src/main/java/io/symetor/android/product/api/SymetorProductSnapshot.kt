/*
 * Immutable value holder for account, subscription, plan and device-count fields; the expiry time
 * may be null, and device access state defaults to null.
 */
package io.symetor.android.product.api

data class SymetorProductSnapshot(
    val accountDisplayName: String,
    val accountState: String,
    val hasSubscription: Boolean,
    val subscriptionState: String,
    val planDisplayName: String,
    val subscriptionExpiresAt: Long?,
    val currentDeviceState: String,
    val activeDeviceCount: Int,
    val accountDeviceLimit: Int,
    val currentDeviceAccessState: String? = null
)
