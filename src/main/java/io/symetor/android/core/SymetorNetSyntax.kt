/*
 * Checks the syntax of IPv4 addresses, IPv6 addresses and CIDR blocks after trimming whitespace.
 * Any value containing a colon is checked as IPv6. splitCidr validates first, then returns the
 * address and prefix, or null. Only the written form is checked, and IPv6 with an embedded IPv4
 * tail is rejected because dots are not hex digits.
 */
package io.symetor.android.core

/** Syntax checks for IP addresses and CIDR blocks. */
object SymetorNetSyntax {
    fun isIpAddress(value: String): Boolean {
        val normalized = value.trim()
        if (normalized.isEmpty()) return false
        return if (normalized.contains(':')) {
            isIpv6(normalized)
        } else {
            isIpv4(normalized)
        }
    }

    fun isCidr(value: String): Boolean {
        val normalized = value.trim()
        val separator = normalized.lastIndexOf('/')
        if (separator <= 0 || separator == normalized.lastIndex) return false
        val address = normalized.substring(0, separator)
        val prefix = normalized.substring(separator + 1).toIntOrNull() ?: return false
        if (!isIpAddress(address)) return false
        val maximum = if (address.contains(':')) 128 else 32
        return prefix in 0..maximum
    }

    fun splitCidr(value: String): Pair<String, Int>? {
        if (!isCidr(value)) return null
        val normalized = value.trim()
        val separator = normalized.lastIndexOf('/')
        return normalized.substring(0, separator) to normalized.substring(separator + 1).toInt()
    }

    private fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        // The length and digit checks run before toIntOrNull, so signs and over-long parts such as
        // "0001" fail, while leading zeros such as "010" still pass.
        return parts.all { part ->
            part.isNotEmpty() &&
                part.length <= 3 &&
                part.all(Char::isDigit) &&
                part.toIntOrNull()?.let { it in 0..255 } == true
        }
    }

    private fun isIpv6(value: String): Boolean {
        if (value.count { it == ':' } > 8 || value.contains(":::")) return false
        // Eight groups, or fewer around a single "::" that stands for the rest.
        val compressed = value.indexOf("::")
        if (compressed != value.lastIndexOf("::")) return false
        val groups = if (compressed < 0) value.split(':') else
            listOf(value.substring(0, compressed), value.substring(compressed + 2)).filter { it.isNotEmpty() }.flatMap { it.split(':') }
        // With "::" present, up to seven explicit groups may remain. For example, "fe80::1" leaves
        // the groups "fe80" and "1", and a bare "::" leaves none, which passes.
        if (if (compressed < 0) groups.size != 8 else groups.size > 7) return false
        return groups.all { group ->
            group.isNotEmpty() && (
                group.length <= 4 && group.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            )
        }
    }
}
