/*
 * Carries one HTTP reply's status code, reported content type and body text.
 */
package io.symetor.android.product.api

data class SymetorHttpResponse(
    val status: Int,
    val contentType: String?,
    val text: String,
)
