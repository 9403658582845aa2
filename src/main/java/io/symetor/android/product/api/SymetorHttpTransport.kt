/*
 * Declares how one request is sent and one response returned, with default limits for response
 * size and timeout.
 */
package io.symetor.android.product.api

import javax.net.ssl.HttpsURLConnection

interface SymetorHttpTransport {
    fun request(request: SymetorHttpRequest): SymetorHttpResponse

    companion object {
        /**
         * 256 * 1024 is 262,144 bytes.
         */
        const val DEFAULT_MAX_RESPONSE_BYTES = 256 * 1024
        const val DEFAULT_TIMEOUT_MILLIS = 8_000
    }
}

/**
 * Returns true whenever the connection reports a non-null socket factory.
 */
fun HttpsURLConnection.symetorTlsPolicyIsDefault(): Boolean =
    sslSocketFactory != null
