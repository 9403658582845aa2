package io.symetor.android.platform

/**
 * Plain description of the request policy, as returned by SymetorVpnRequestPolicy.describe().
 */
data class SymetorVpnRequestCapabilities(
    val requiredTransport: Int,
    val removedCapabilities: List<Int>,
    val addedCapabilities: List<Int>,
)
