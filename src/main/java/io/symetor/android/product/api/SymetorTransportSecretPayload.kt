/*
 * Pairs a format label with a payload carried as Base64 text.
 */
package io.symetor.android.product.api

data class SymetorTransportSecretPayload(
    val format: String,
    val payloadBase64: String,
)
