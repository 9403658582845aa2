/*
 * Describes one HTTP call; body defaults to null, timeout and size limits to SymetorHttpTransport
 * constants.
 */
package io.symetor.android.product.api

data class SymetorHttpRequest(
    val origin: String,
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val body: String? = null,
    val timeoutMillis: Int = SymetorHttpTransport.DEFAULT_TIMEOUT_MILLIS,
    val maxResponseBytes: Int = SymetorHttpTransport.DEFAULT_MAX_RESPONSE_BYTES
)
