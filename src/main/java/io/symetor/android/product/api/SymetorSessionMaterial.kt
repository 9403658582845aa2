/*
 * Holds account identity, an access key and an optional numeric expiry time.
 */
package io.symetor.android.product.api

data class SymetorSessionMaterial(
    val accountId: String,
    val displayName: String,
    val accessKey: String,
    val expiresAt: Long?
)
