/*
 * Encodes bytes as padded standard base64 or as unpadded URL-safe base64 through one shared
 * routine that varies only the alphabet and the padding. It also decodes padded standard base64.
 * Decoding first checks the text against STANDARD_PATTERN, then takes six bits per character.
 * Malformed text throws SymetorProductException with PROFILE_SCHEMA_REJECTED and the caller's
 * stage.
 */
package io.symetor.android.product

import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import java.io.ByteArrayOutputStream

/**
 * Minimal, dependency-free base64 encoding and decoding.
 */
object SymetorBase64 {
    private const val STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private const val URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /**
     * Allows only alphabet characters followed by at most two '=' signs.
     */
    val STANDARD_PATTERN = Regex("^[A-Za-z0-9+/]*={0,2}$")

    fun encodeStandard(bytes: ByteArray): String = encode(bytes, STANDARD, padding = true)

    fun encodeUrlSafeNoPadding(bytes: ByteArray): String =
        encode(bytes, URL_SAFE, padding = false)

    /**
     * Decode a standard (padded) base64 string, tolerating surrounding
     * whitespace. Throws [SymetorProductException] for anything malformed.
     */
    @Throws(SymetorProductException::class)
    fun decodeStandard(text: String, stage: String): ByteArray {
        val trimmed = text.trim()
        if (!STANDARD_PATTERN.matches(trimmed)) {
            throw SymetorProductException(
                SymetorProductError.PROFILE_SCHEMA_REJECTED,
                "payload is not valid base64",
                stage,
            )
        }
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (ch in trimmed) {
            // The pattern lets '=' appear only at the end, so the first one ends decoding.
            if (ch == '=') break
            val value = STANDARD.indexOf(ch)
            if (value < 0) {
                throw SymetorProductException(
                    SymetorProductError.PROFILE_SCHEMA_REJECTED,
                    "payload is not valid base64",
                    stage,
                )
            }
            // Each character adds six bits, and once eight or more are held the top eight are
            // written as a byte. Two characters give one byte with four bits left over, and
            // leftovers are dropped when the input ends.
            buffer = (buffer shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    private fun encode(bytes: ByteArray, alphabet: String, padding: Boolean): String {
        // Four output characters for each started three-byte group; for example, 4 bytes give
        // ((4+2)/3)*4 = 8.
        val sb = StringBuilder(((bytes.size + 2) / 3) * 4)
        var i = 0
        while (i < bytes.size) {
            val remaining = bytes.size - i
            val b0 = bytes[i].toInt() and 0xFF
            // Missing bytes in a short last group read as zero, so the shifts below work the same
            // for every group.
            val b1 = if (remaining > 1) bytes[i + 1].toInt() and 0xFF else 0
            val b2 = if (remaining > 2) bytes[i + 2].toInt() and 0xFF else 0
            sb.append(alphabet[b0 shr 2])
            sb.append(alphabet[((b0 and 0x03) shl 4) or (b1 shr 4)])
            // A one-byte group emits two characters and a two-byte group three, and padding then
            // adds '==' or '=' respectively.
            if (remaining > 1) {
                sb.append(alphabet[((b1 and 0x0F) shl 2) or (b2 shr 6)])
            } else if (padding) {
                sb.append('=')
            }
            if (remaining > 2) {
                sb.append(alphabet[b2 and 0x3F])
            } else if (padding) {
                sb.append('=')
            }
            i += 3
        }
        return sb.toString()
    }
}
