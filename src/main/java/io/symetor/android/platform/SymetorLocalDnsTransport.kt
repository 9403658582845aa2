/*
 * Connects libbox's LocalDNSTransport callbacks to SymetorLocalDnsLogic. A failed lookup is
 * recorded in telemetry as not ready, and its response code is passed to the context. A successful
 * lookup hands libbox its addresses. Raw message exchange always answers SERVFAIL.
 */
package io.symetor.android.platform

import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import io.symetor.android.product.SymetorSafeLog

class SymetorLocalDnsTransport(
    private val resolver: SymetorLocalDnsResolver,
    private val telemetry: SymetorDataPlaneTelemetry,
) : LocalDNSTransport {
    override fun lookup(
        ctx: ExchangeContext,
        network: String,
        domain: String,
    ) {
        val result = SymetorLocalDnsLogic.lookup(resolver, network, domain)
        if (result.errorCode != null) {
            telemetry.recordLocalDns(
                ready = false,
                code = "LOCAL_DNS_LOOKUP_FAILED",
            )
            ctx.errorCode(result.errorCode)
            // Returning here keeps success from also being reported after errorCode.
            return
        }
        ctx.success(result.addresses.joinToString("\n"))
    }

    override fun exchange(
        ctx: ExchangeContext,
        message: ByteArray,
    ) {
        SymetorSafeLog.warn(TAG, "local_dns_exchange", "result" to "UNSUPPORTED")
        // Raw exchange is unsupported, so it answers SERVFAIL.
        ctx.errorCode(SymetorLocalDnsLogic.RCODE_SERVFAIL)
    }

    override fun raw(): Boolean = false

    private companion object {
        const val TAG = "SymetorLocalDns"
    }
}
