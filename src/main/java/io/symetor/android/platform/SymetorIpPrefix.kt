/*
 * Pairs an address string with its prefix length, as in CIDR notation.
 */
package io.symetor.android.platform

data class SymetorIpPrefix(val address: String, val prefixLength: Int)
