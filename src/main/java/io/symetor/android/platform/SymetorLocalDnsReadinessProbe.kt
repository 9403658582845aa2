/*
 * Single-method check that reports local DNS readiness within a timeout.
 */
package io.symetor.android.platform

fun interface SymetorLocalDnsReadinessProbe {
    fun ensureReady(timeoutMillis: Int): SymetorLocalDnsReadiness
}
