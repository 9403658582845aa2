/*
 * Holds a user's id, email, display name and account state.
 */
package io.symetor.android.product.api

data class SymetorAuthUser(
    val id: String,
    val email: String,
    val displayName: String,
    val accountState: String
)
