/*
 * Holds two boolean flags, compared and copied by value as a data class.
 */
package io.symetor.android.product.api

data class SymetorProfileAcknowledgement(
    val acknowledged: Boolean,
    val idempotent: Boolean
)
