/*
 * Assembles the Smart-mode config input from a resolved runtime profile and a domain/IP policy. It
 * reuses the global policy's core outbound, TUN profile and base DNS settings. The policy's
 * geosite tag feeds both the DNS local rule sets and smart routing, and both sides name the same
 * local DNS tag.
 */
package io.symetor.android.product

import io.symetor.android.config.SymetorConfigAdapter
import io.symetor.android.config.SymetorConfigInput
import io.symetor.android.config.SymetorDirectBypass
import io.symetor.android.config.SymetorSmartRouting
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.policy.SymetorSmartPolicy
import io.symetor.android.product.profile.SymetorResolvedRuntimeProfile

/**
 * Builds the Smart-mode runtime config input from a resolved profile and a domain/IP policy.
 */
object SymetorSmartNetworkPolicy {
    @Throws(SymetorProductException::class)
    fun buildInput(
        profile: SymetorResolvedRuntimeProfile,
        policy: SymetorSmartPolicy
    ): SymetorConfigInput {
        // The check runs before anything is built, so a host that fails it throws
        // SymetorProductException and no config input is returned.
        SymetorEndpointPolicy.requireNumericEndpoint(profile.host)
        // DNS servers hold the geosite tag, not an address. Direct bypass is left at its defaults.
        return SymetorConfigInput(
            mode = SymetorConnectionMode.SMART,
            core = SymetorGlobalNetworkPolicy.coreOutbound(profile),
            directBypass = SymetorDirectBypass(),
            tun = SymetorGlobalNetworkPolicy.tunProfile(profile.host),
            dnsPolicy = SymetorGlobalNetworkPolicy.DNS.copy(
                localServerTag = SymetorConfigAdapter.LOCAL_DNS_TAG,
                localRuleSetTags = listOf(policy.geositeTag)
            ),
            smartRouting = SymetorSmartRouting(
                geositeTag = policy.geositeTag,
                geoipTag = policy.geoipTag,
                geositeRules = policy.geosite.rules,
                geoipRules = policy.geoip.rules,
                localDnsTag = SymetorConfigAdapter.LOCAL_DNS_TAG
            )
        )
    }
}
