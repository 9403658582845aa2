package io.symetor.android.product

import io.symetor.android.core.SymetorNetSyntax
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException

/**
 * Fail-closed GLOBAL endpoint policy.
 *
 * Only numeric endpoint addresses (IPv4 and IPv6) are accepted; a hostname
 * endpoint is rejected instead of being passed on.
 */
object SymetorEndpointPolicy {
    private const val STAGE = "endpoint_policy"

    /** Returns the family for a numeric endpoint address and fails closed otherwise. */
    @Throws(SymetorProductException::class)
    fun requireNumericEndpoint(
        host: String,
        stage: String = STAGE,
    ): SymetorEndpointKind =
        classify(host)
            ?: throw SymetorProductException(
                SymetorProductError.PROFILE_SCHEMA_REJECTED,
                "GLOBAL requires a numeric endpoint address",
                stage,
            )

    /** Classifies a numeric endpoint address, or returns null for anything else. */
    fun classify(host: String): SymetorEndpointKind? {
        val value = host.trim()
        if (value.isEmpty()) return null
        return when {
            // Anything containing ':' is checked only as IPv6.
            value.contains(':') -> if (isIpv6(value)) SymetorEndpointKind.IPV6 else null
            isIpv4(value) -> SymetorEndpointKind.IPV4
            else -> null
        }
    }

    /**
     * Single-address prefix (/32 or /128) for the endpoint. Null for anything
     * not classifiable as a numeric address.
     */
    fun hostPrefix(host: String): String? =
        when (classify(host)) {
            SymetorEndpointKind.IPV4 -> "${host.trim()}/32"
            SymetorEndpointKind.IPV6 -> "${host.trim()}/128"
            null -> null
        }

    private fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) &&
                part.toIntOrNull()?.let { it in 0..255 } == true
        }
    }

    // The shared IPv6 rule: eight groups of at most four hex digits, or fewer around one "::".
    private fun isIpv6(value: String): Boolean = SymetorNetSyntax.isIpAddress(value)
}
