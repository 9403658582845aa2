/*
 * Checks that DNS on the underlying network works by resolving a canary host within a timeout,
 * then records the result in telemetry and the log. Both failure paths report the same code. The
 * returned readiness carries the resolver's transport label whether the check passes or fails.
 */
package io.symetor.android.platform

import io.symetor.android.product.SymetorSafeLog

class SymetorUnderlyingLocalDnsReadinessProbe(
    private val resolver: SymetorLocalDnsResolver,
    private val telemetry: SymetorDataPlaneTelemetry,
    private val canaryHost: String = System.getProperty("symetor.readiness.localCanaryHost") ?: CN_LOCAL_DNS_CANARY_HOST,
) : SymetorLocalDnsReadinessProbe {
    override fun ensureReady(timeoutMillis: Int): SymetorLocalDnsReadiness {
        if (!resolver.isAvailable) return fail("LOCAL_DNS_UNAVAILABLE")
        // A null result from the bounded lookup counts as no addresses, so it fails the same way
        // as an empty answer.
        val addresses = SymetorBoundedDns.resolve(timeoutMillis) { resolver.resolve(canaryHost) }.orEmpty()
        if (addresses.isEmpty()) return fail("LOCAL_DNS_UNAVAILABLE")
        val readiness = SymetorLocalDnsReadiness(
            ready = true,
            transport = resolver.transportLabel,
        )
        telemetry.recordLocalDns(ready = true, code = null)
        SymetorSafeLog.event(
            TAG,
            "local_dns",
            "state" to "READY",
            "transport" to readiness.transport,
        )
        return readiness
    }

    private fun fail(code: String): SymetorLocalDnsReadiness {
        telemetry.recordLocalDns(ready = false, code = code)
        SymetorSafeLog.warn(
            TAG,
            "local_dns",
            "state" to "UNAVAILABLE",
            "code" to code,
        )
        return SymetorLocalDnsReadiness(
            ready = false,
            code = code,
            transport = resolver.transportLabel,
        )
    }

    private companion object {
        const val CN_LOCAL_DNS_CANARY_HOST = "www.baidu.com"
        const val TAG = "SymetorLocalDns"
    }
}
