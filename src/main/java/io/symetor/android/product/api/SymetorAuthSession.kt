/*
 * Holds an access key, its expiry and an optional user.
 */
package io.symetor.android.product.api

data class SymetorAuthSession(
    val accessKey: String,
    val expiresAt: Long,
    val user: SymetorAuthUser?
)
