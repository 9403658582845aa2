/*
 * Turns a SymetorConfigInput into a pretty-printed JSON configuration document with log, optional
 * dns, inbounds, outbounds and route sections. adapt calls validate first, then builds the tree
 * from small builder helpers: tunInbound, coreOutbound and dnsModule, plus baseRules, smartRules
 * and modeRules for the rule lists. The helpers share only the tag constants in the companion
 * object, and rules use those tags to point at outbounds by name. The only state is the Json
 * encoder, so each adapt call is independent.
 */
package io.symetor.android.config

import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorNetSyntax
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The json parameter affects only the final encoding step. DEFAULT_JSON pretty-prints with a
 * two-space indent.
 */
class SymetorConfigAdapter(
    private val json: Json = DEFAULT_JSON,
) {
    /**
     * Validation runs first, so invalid input throws SymetorConfigException and no partial JSON is
     * ever produced.
     */
    fun adapt(input: SymetorConfigInput): String {
        validate(input)
        val document = buildJsonObject {
            putJsonObject("log") {
                put("level", "warn")
            }
            // When dnsPolicy is null, the whole dns section is left out of the document.
            input.dnsPolicy?.let { policy -> put("dns", dnsModule(policy)) }
            putJsonArray("inbounds") {
                add(tunInbound(input.tun))
            }
            // The direct outbound comes first and the core outbound second. Rules refer to the
            // direct outbound through DIRECT_OUTBOUND_TAG, and validate rejects a core tag equal
            // to it, so the two tags never collide.
            putJsonArray("outbounds") {
                add(
                    buildJsonObject {
                        put("type", "direct")
                        put("tag", DIRECT_OUTBOUND_TAG)
                    },
                )
                add(coreOutbound(input.core))
            }
            putJsonObject("route") {
                put("auto_detect_interface", true)
                // The rule_set definitions are written only when smartRouting is set. smartRules
                // refers to the same geosite and geoip tags, and it runs under the same null
                // check.
                input.smartRouting?.let { routing ->
                    putJsonArray("rule_set") {
                        add(
                            buildJsonObject {
                                put("type", "inline")
                                put("tag", routing.geositeTag)
                                put("rules", routing.geositeRules)
                            },
                        )
                        add(
                            buildJsonObject {
                                put("type", "inline")
                                put("tag", routing.geoipTag)
                                put("rules", routing.geoipRules)
                            },
                        )
                    }
                }
                // Rules are always written in this order: base rules, then smart rules when
                // smartRouting is set, then SMART-mode bypass rules. For example, SMART mode with
                // smartRouting and only ipCidr filled yields 3 + 2 + 1 = 6 entries.
                putJsonArray("rules") {
                    baseRules().forEach { add(it) }
                    input.smartRouting?.let { routing ->
                        smartRules(routing).forEach { add(it) }
                    }
                    modeRules(input).forEach { add(it) }
                }
                // Traffic that no rule sends elsewhere goes to the core outbound, referenced by
                // its validated tag.
                put("final", input.core.tag)
                // This resolver tag comes from smartRouting.localDnsTag, not from dnsPolicy, and
                // it is written only when smartRouting is set.
                input.smartRouting?.let { routing ->
                    put("default_domain_resolver", routing.localDnsTag)
                }
            }
        }
        return json.encodeToString(JsonObject.serializer(), document)
    }

    /**
     * The address array is always written, and validate guarantees it holds at least one CIDR.
     * dns_address and route_exclude_address are left out when their lists are empty.
     */
    private fun tunInbound(tun: SymetorTunProfile) = buildJsonObject {
        put("type", "tun")
        put("tag", TUN_INBOUND_TAG)
        putJsonArray("address") {
            tun.addresses.forEach { add(it) }
        }
        if (tun.dnsAddresses.isNotEmpty()) {
            putJsonArray("dns_address") {
                tun.dnsAddresses.forEach { add(it) }
            }
        }
        if (tun.mtu > 0) {
            put("mtu", tun.mtu)
        }
        put("auto_route", tun.autoRoute)
        put("strict_route", tun.strictRoute)
        put("dns_mode", tun.dnsMode)
        if (tun.routeExcludeAddresses.isNotEmpty()) {
            putJsonArray("route_exclude_address") {
                tun.routeExcludeAddresses.forEach { add(it) }
            }
        }
    }

    private fun coreOutbound(core: SymetorCoreOutbound) = buildJsonObject {
        put("type", core.type)
        put("tag", core.tag)
        put("server", core.server)
        put("server_port", core.serverPort)
        // extraSettings are written after the four fixed keys. The builder stores entries by key,
        // so an extra entry named, say, "server" replaces the value written above.
        core.extraSettings.forEach { (key, value) -> put(key, value) }
    }

    /**
     * These three rules do not depend on the input and lead every rules array.
     */
    private fun baseRules(): List<JsonObject> {
        return listOf(
            buildJsonObject { put("action", "sniff") },
            buildJsonObject {
                put("protocol", "dns")
                put("action", "hijack-dns")
            },
            buildJsonObject {
                put("ip_is_private", true)
                put("action", "route")
                put("outbound", DIRECT_OUTBOUND_TAG)
            },
        )
    }

    private fun modeRules(input: SymetorConfigInput): List<JsonObject> {
        if (input.mode != SymetorConnectionMode.SMART) {
            return emptyList()
        }
        val bypass = input.directBypass
        val rules = mutableListOf<JsonObject>()
        if (bypass.ipCidr.isNotEmpty()) {
            rules += buildJsonObject {
                putJsonArray("ip_cidr") {
                    bypass.ipCidr.forEach { add(it) }
                }
                put("action", "route")
                put("outbound", DIRECT_OUTBOUND_TAG)
            }
        }
        if (bypass.domainSuffix.isNotEmpty()) {
            rules += buildJsonObject {
                putJsonArray("domain_suffix") {
                    bypass.domainSuffix.forEach { add(it) }
                }
                put("action", "route")
                put("outbound", DIRECT_OUTBOUND_TAG)
            }
        }
        return rules
    }

    /**
     * The remote server always comes first, with TLS forced on and insecure taken from the policy.
     * A local server entry is added only when localServerTag is non-null.
     */
    private fun dnsModule(policy: SymetorDnsPolicy) = buildJsonObject {
        putJsonArray("servers") {
            add(
                buildJsonObject {
                    put("tag", policy.serverTag)
                    put("type", policy.serverType)
                    put("server", policy.server)
                    put("server_port", policy.serverPort)
                    put("path", policy.path)
                    put("detour", policy.detour)
                    putJsonObject("tls") {
                        put("enabled", true)
                        put("server_name", policy.tlsServerName)
                        put("insecure", policy.insecure)
                    }
                },
            )
            policy.localServerTag?.let {
                add(
                    buildJsonObject {
                        put("type", LOCAL_DNS_TYPE)
                        put("tag", it)
                    },
                )
            }
        }
        // Each localRuleSetTags entry becomes one rule that routes to the local server. When
        // localServerTag is null, the rules array is written empty and localRuleSetTags is
        // ignored.
        putJsonArray("rules") {
            policy.localServerTag?.let { localTag ->
                policy.localRuleSetTags.forEach { tag ->
                    add(
                        buildJsonObject {
                            putJsonArray("rule_set") { add(tag) }
                            put("action", "route")
                            put("server", localTag)
                        },
                    )
                }
            }
        }
        put("final", policy.`final`)
    }

    /**
     * The first rule sends geosite matches direct. The second sends destinations that match geoip
     * but not geosite ("invert" on the geosite clause). Taken together, anything in either set
     * goes to the direct outbound.
     */
    private fun smartRules(smart: SymetorSmartRouting): List<JsonObject> {
        return listOf(
            buildJsonObject {
                putJsonArray("rule_set") { add(smart.geositeTag) }
                put("action", "route")
                put("outbound", DIRECT_OUTBOUND_TAG)
            },
            buildJsonObject {
                put("type", "logical")
                put("mode", "and")
                putJsonArray("rules") {
                    add(buildJsonObject { putJsonArray("rule_set") { add(smart.geoipTag) } })
                    add(
                        buildJsonObject {
                            putJsonArray("rule_set") { add(smart.geositeTag) }
                            put("invert", true)
                        },
                    )
                }
                put("action", "route")
                put("outbound", DIRECT_OUTBOUND_TAG)
            },
        )
    }

    /**
     * Checks run in a fixed order and throw on the first failure. dnsPolicy and smartRouting are
     * not checked here.
     */
    private fun validate(input: SymetorConfigInput) {
        input.core.apply {
            if (type.isBlank()) {
                throw SymetorConfigException("Symetor core outbound type must not be empty")
            }
            if (tag.isBlank()) {
                throw SymetorConfigException("Symetor core outbound tag must not be empty")
            }
            if (tag == DIRECT_OUTBOUND_TAG) {
                throw SymetorConfigException("Symetor core outbound tag must not reuse the direct outbound tag")
            }
            if (server.isBlank()) {
                throw SymetorConfigException("Symetor core outbound server must not be empty")
            }
            // For example, port 0 or 70000 throws, while 1 and 65535 pass.
            if (serverPort !in 1..65535) {
                throw SymetorConfigException("Symetor core outbound server port out of range: $serverPort")
            }
        }
        input.tun.apply {
            if (addresses.isEmpty()) {
                throw SymetorConfigException("TUN inbound requires at least one address")
            }
            requireCidrList(addresses, "tun.address")
            requireIpList(dnsAddresses, "tun.dns_address")
            requireCidrList(routeExcludeAddresses, "tun.route_exclude_address")
            // For example, 1500 passes, while 1000 fails because it is below 1280.
            if (mtu !in MIN_TUN_MTU..MAX_TUN_MTU) {
                throw SymetorConfigException("TUN MTU out of range: $mtu")
            }
            if (dnsMode !in DNS_MODES) {
                throw SymetorConfigException("unsupported TUN DNS mode: $dnsMode")
            }
        }
        // ipCidr is syntax-checked in every mode. domainSuffix entries get no syntax check.
        requireCidrList(input.directBypass.ipCidr, "route.rules.ip_cidr")
        // GLOBAL mode must carry an empty bypass. modeRules would drop such rules anyway, but this
        // check makes the mismatch an error instead of silently ignoring it.
        if (input.mode == SymetorConnectionMode.GLOBAL && !input.directBypass.isEmpty) {
            throw SymetorConfigException("GLOBAL connection does not allow direct bypass rules")
        }
    }

    /**
     * An empty list passes, which is why optional fields such as dnsAddresses can be checked
     * without a separate guard.
     */
    private fun requireCidrList(values: List<String>, field: String) {
        values.forEach { value ->
            if (!SymetorNetSyntax.isCidr(value)) {
                throw SymetorConfigException("invalid CIDR in $field: $value")
            }
        }
    }

    private fun requireIpList(values: List<String>, field: String) {
        values.forEach { value ->
            if (!SymetorNetSyntax.isIpAddress(value)) {
                throw SymetorConfigException("invalid IP address in $field: $value")
            }
        }
    }

    companion object {
        const val CORE_OUTBOUND_TAG = "symetor-core"
        const val TUN_INBOUND_TAG = "symetor-tun"
        const val DIRECT_OUTBOUND_TAG = "local-direct"
        const val LOCAL_DNS_TAG = "symetor-local-dns"
        const val DNS_MODE_DISABLED = "disabled"
        const val DNS_MODE_NATIVE = "native"
        const val DNS_MODE_HIJACK = "hijack"
        const val LOCAL_DNS_TYPE = "local"
        private const val MIN_TUN_MTU = 1280
        private const val MAX_TUN_MTU = 65535
        /**
         * dnsMode must match one of these three strings exactly. The comparison is case-sensitive.
         */
        private val DNS_MODES = setOf(DNS_MODE_DISABLED, DNS_MODE_NATIVE, DNS_MODE_HIJACK)

        val DEFAULT_JSON = Json {
            prettyPrint = true
            prettyPrintIndent = "  "
        }
    }
}
