/*
 * Outcome of a local DNS readiness check, with an optional code and a transport label.
 */
package io.symetor.android.platform

data class SymetorLocalDnsReadiness(
    val ready: Boolean,
    val code: String? = null,
    val transport: String = "NONE",
)
