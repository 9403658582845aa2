/*
 * Lookup outcome holding addresses or a DNS response code, never meaningfully both.
 */
package io.symetor.android.platform

internal data class SymetorLocalDnsResult(
    val addresses: List<String>,
    val errorCode: Int?,
) {
    val succeeded: Boolean
        get() = errorCode == null && addresses.isNotEmpty()
}
