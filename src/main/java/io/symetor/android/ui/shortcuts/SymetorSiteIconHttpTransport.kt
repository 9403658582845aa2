package io.symetor.android.ui.shortcuts

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * One blocking GET over [HttpURLConnection] for the icon resolver. Redirects are not followed
 * (the resolver checks and follows each hop itself) and nothing is cached. Any status is returned
 * as [SymetorSiteIconFetch.Ok]; a body over the limit gives [SymetorSiteIconFetch.TooLarge].
 */
class SymetorSiteIconHttpTransport : SymetorSiteIconTransport {
    override fun get(url: String, accept: String, maxBytes: Int): SymetorSiteIconFetch {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = SymetorSiteIconLimits.TIMEOUT_MS
            connection.readTimeout = SymetorSiteIconLimits.TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.setRequestProperty("Accept", accept)
            connection.setRequestProperty("User-Agent", SymetorSiteIconLimits.USER_AGENT)
            val status = connection.responseCode
            if (connection.contentLengthLong > maxBytes) return SymetorSiteIconFetch.TooLarge
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val bytes = if (stream == null) ByteArray(0) else readBounded(stream, maxBytes)
                ?: return SymetorSiteIconFetch.TooLarge
            SymetorSiteIconFetch.Ok(
                status = status,
                location = connection.getHeaderField("Location"),
                contentType = connection.contentType ?: "",
                bytes = bytes,
            )
        } catch (_: SocketTimeoutException) {
            SymetorSiteIconFetch.Timeout
        } catch (_: IOException) {
            SymetorSiteIconFetch.Network
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    private fun readBounded(stream: InputStream, maxBytes: Int): ByteArray? =
        stream.use { input ->
            val buffer = ByteArray(16 * 1024)
            val output = ByteArrayOutputStream()
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                if (output.size() + count > maxBytes) return null
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
}
