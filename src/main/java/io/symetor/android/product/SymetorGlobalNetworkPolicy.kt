/*
 * Builds the GLOBAL-mode configuration input from a resolved runtime profile. The input holds a
 * hysteria2 core outbound pinned by a public-key digest, a TUN profile that routes traffic with
 * local and private ranges excluded, and a fixed HTTPS DNS policy whose detour is the core
 * outbound tag. buildInput first requires a numeric endpoint host and then assembles these pieces.
 * coreOutbound relies on spkiBase64 for the pin, and tunProfile relies on routeExcludeAddressesFor
 * for its exclusion list.
 */
package io.symetor.android.product

import io.symetor.android.config.SymetorConfigAdapter
import io.symetor.android.config.SymetorConfigInput
import io.symetor.android.config.SymetorCoreOutbound
import io.symetor.android.config.SymetorDirectBypass
import io.symetor.android.config.SymetorDnsPolicy
import io.symetor.android.config.SymetorTunProfile
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.profile.SymetorResolvedRuntimeProfile
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object SymetorGlobalNetworkPolicy {
    const val TUN_TAG = "symetor-tun"
    const val DNS_MODE = "hijack"
    /**
     * Setting detour to the core outbound tag sends DNS over HTTPS through the same outbound as
     * the other traffic, and the final field names the same server tag as serverTag.
     */
    val DNS = SymetorDnsPolicy(
        serverTag = "symetor-remote-doh",
        serverType = "https",
        server = "1.1.1.1",
        serverPort = 443,
        path = "/dns-query",
        detour = SymetorConfigAdapter.CORE_OUTBOUND_TAG,
        tlsServerName = "cloudflare-dns.com",
        `final` = "symetor-remote-doh",
    )

    fun buildInput(profile: SymetorResolvedRuntimeProfile): SymetorConfigInput {
        // The host check runs before any part of the input is built, so a rejected host produces
        // no partial configuration.
        SymetorEndpointPolicy.requireNumericEndpoint(profile.host)
        return SymetorConfigInput(
            mode = SymetorConnectionMode.GLOBAL,
            core = coreOutbound(profile),
            directBypass = SymetorDirectBypass(),
            tun = tunProfile(profile.host),
            dnsPolicy = DNS,
        )
    }

    internal fun coreOutbound(profile: SymetorResolvedRuntimeProfile): SymetorCoreOutbound =
        SymetorCoreOutbound(
            type = "hysteria2",
            server = profile.host,
            serverPort = profile.port,
            tag = SymetorConfigAdapter.CORE_OUTBOUND_TAG,
            extraSettings = mapOf(
                "password" to JsonPrimitive(profile.hysteria2Password),
                "tls" to buildJsonObject {
                    put("enabled", true)
                    put("server_name", profile.tlsServerName)
                    // Normal certificate verification stays on, and the public-key pin is applied
                    // in addition to the server-name check rather than in place of it.
                    put("insecure", false)
                    putJsonArray("certificate_public_key_sha256") {
                        add(JsonPrimitive(spkiBase64(profile.tlsSpkiSha256Hex)))
                    }
                },
            ),
        )

    internal fun tunProfile(host: String): SymetorTunProfile =
        SymetorTunProfile(
            addresses = listOf(IPV4_PREFIX, IPV6_PREFIX),
            routeExcludeAddresses = routeExcludeAddressesFor(host),
            mtu = TUN_MTU,
            strictRoute = true,
            autoRoute = true,
            dnsMode = DNS_MODE,
        )

    /**
     * When the endpoint's prefix is added, traffic to the endpoint itself stays outside the TUN
     * routes. If hostPrefix returns null, or the prefix is already one of the base ranges, the
     * base list is returned unchanged, so no entry is ever duplicated.
     */
    fun routeExcludeAddressesFor(endpointHost: String): List<String> {
        val endpointPrefix = SymetorEndpointPolicy.hostPrefix(endpointHost)
            ?: return BASE_ROUTE_EXCLUSIONS
        return if (endpointPrefix in BASE_ROUTE_EXCLUSIONS) {
            BASE_ROUTE_EXCLUSIONS
        } else {
            BASE_ROUTE_EXCLUSIONS + endpointPrefix
        }
    }

    fun spkiBase64(hexDigest: String): String {
        val normalized = hexDigest.trim().lowercase()
        // After trimming and lowercasing, the digest must be exactly 64 hex characters, which is
        // 32 bytes, so uppercase input is accepted but any other length or character throws.
        if (normalized.length != 64 || normalized.any { it !in "0123456789abcdef" }) {
            throw IllegalArgumentException("spki sha256 digest is invalid")
        }
        val bytes = ByteArray(normalized.length / 2)
        for (index in bytes.indices) {
            // Each byte comes from two hex digits: for "a3" the high nibble is 10 and the low
            // nibble is 3, so (10 shl 4) or 3 gives 163, which is stored as the signed byte -93.
            val high = normalized.substring(index * 2, index * 2 + 1).toInt(16)
            val low = normalized.substring(index * 2 + 1, index * 2 + 2).toInt(16)
            bytes[index] = ((high shl 4) or low).toByte()
        }
        // The pin is the standard Base64 encoding of the raw 32 digest bytes, not of the hex text.
        return SymetorBase64.encodeStandard(bytes)
    }

    private const val IPV4_PREFIX = "172.19.0.1/30"
    private const val IPV6_PREFIX = "fdfe:dcba:9876::1/126"
    private const val TUN_MTU = 9000
    /**
     * These are the loopback, link-local and private address ranges for IPv4 and IPv6, and
     * routeExcludeAddressesFor starts from this list.
     */
    private val BASE_ROUTE_EXCLUSIONS = listOf(
        "127.0.0.0/8", "::1/128",
        "169.254.0.0/16", "fe80::/10",
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "fc00::/7",
    )
}
