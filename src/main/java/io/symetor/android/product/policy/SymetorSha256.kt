/*
 * Computes lowercase hex SHA-256 digests of byte arrays and compares them with expected hex
 * strings.
 */
package io.symetor.android.product.policy

import java.security.MessageDigest

internal object SymetorSha256 {
    fun of(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    /**
     * The expected value is trimmed and compared ignoring case, so uppercase hex still matches.
     */
    fun matches(bytes: ByteArray, expectedHex: String): Boolean =
        of(bytes).equals(expectedHex.trim(), ignoreCase = true)
}
