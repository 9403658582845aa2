/*
 * Sends one request through URLConnection and returns its status, content type and body as text.
 * The URL is checked for the https scheme before a connection is opened, then given the request's
 * timeouts, method and headers before any body is written. Redirects, non-JSON content types and
 * oversized bodies each raise a SymetorProductException with its own error code; other failures
 * are wrapped as transport failures. Once the connection is opened, it is disconnected on every
 * path.
 */
package io.symetor.android.product.api

import java.net.HttpURLConnection
import java.net.URL

class SymetorHttpsTransport : SymetorHttpTransport {
    override fun request(request: SymetorHttpRequest): SymetorHttpResponse {
        val url = try {
            URL(request.origin + request.path)
        } catch (error: Exception) {
            throw SymetorProductException(
                SymetorProductError.SERVER_A_SCHEMA_REJECTED,
                "Server A request URL is invalid",
                STAGE,
                cause = error,
            )
        }
        if (url.protocol != "https") {
            throw SymetorProductException(
                SymetorProductError.SERVER_A_SCHEMA_REJECTED,
                "Server A transport requires HTTPS",
                STAGE,
            )
        }
        val connection = try {
            url.openConnection() as HttpURLConnection
        } catch (error: Exception) {
            throw SymetorProductException(
                SymetorProductError.SERVER_A_TRANSPORT_FAILED,
                "Server A is unreachable",
                STAGE,
                cause = error,
            )
        }
        try {
            // Redirects are not followed, so a 3xx reaches the status check below and is rejected
            // rather than switching to another location.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = request.timeoutMillis
            connection.readTimeout = request.timeoutMillis
            connection.requestMethod = request.method
            connection.useCaches = false
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            request.body?.let { body ->
                connection.doOutput = true
                val bytes = body.toByteArray(Charsets.UTF_8)
                // The length is the UTF-8 byte count, not the character count, so "é" adds 2.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            if (status in 300..399) {
                throw SymetorProductException(
                    SymetorProductError.SERVER_A_REDIRECT_FORBIDDEN,
                    "Server A redirect is forbidden",
                    STAGE,
                    status,
                )
            }
            val contentType = connection.contentType
            // A substring match accepts forms such as "application/json; charset=utf-8", and
            // lowercasing ignores case. This check runs before the stream is chosen, so error
            // responses must be JSON too.
            if (contentType == null || !contentType.lowercase().contains("application/json")) {
                throw SymetorProductException(
                    SymetorProductError.SERVER_A_CONTENT_TYPE_REJECTED,
                    "Server A response is not JSON",
                    STAGE,
                    status,
                )
            }
            // Error responses carry their JSON body on the error stream.
            val stream = try {
                connection.inputStream
            } catch (error: Throwable) {
                // If reading inputStream throws, as it can for a 4xx or 5xx status, the error
                // stream is read instead. If that stream is null, the original exception
                // propagates and is wrapped below.
                connection.errorStream ?: throw error
            }
            val text = stream.readBounded(request.maxResponseBytes, status)
            return SymetorHttpResponse(status, contentType, text)
        } catch (error: SymetorProductException) {
            // Rethrown unchanged so the specific codes above are not turned into a generic
            // transport failure by the next catch.
            throw error
        } catch (error: Exception) {
            throw SymetorProductException(
                SymetorProductError.SERVER_A_TRANSPORT_FAILED,
                "Server A request failed",
                STAGE,
                cause = error,
            )
        } finally {
            // Errors from disconnecting are ignored so they cannot replace the returned result or
            // an exception already in flight.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Reads the whole stream into memory but stops at maxBytes, and closes the stream. The status
     * is used only in the size error.
     */
    private fun java.io.InputStream.readBounded(maxBytes: Int, status: Int): String =
        use { input ->
            val buffer = ByteArray(16 * 1024)
            var total = 0
            val output = java.io.ByteArrayOutputStream()
            while (true) {
                val count = input.read(buffer)
                // read returns -1 at end of stream, and a count of 0 also ends the loop.
                if (count <= 0) break
                total += count
                // The total is checked before the chunk is written. With a limit of 262,144, a
                // body of exactly that size is accepted, while 262,145 bytes fails when the chunk
                // that crosses the limit arrives.
                if (total > maxBytes) {
                    throw SymetorProductException(
                        SymetorProductError.SERVER_A_RESPONSE_TOO_LARGE,
                        "Server A response exceeds the allowed size",
                        STAGE,
                        status,
                    )
                }
                output.write(buffer, 0, count)
            }
            // Always decoded as UTF-8, whatever charset the content type names.
            String(output.toByteArray(), Charsets.UTF_8)
        }

    private companion object {
        const val STAGE = "server_a_transport"
    }
}
