/*
 * Bundles the authority id and version with the geosite and geoip inline rule sets, exposing each
 * tag directly.
 */
package io.symetor.android.product.policy

data class SymetorSmartPolicy(
    val authorityId: String,
    val version: String,
    val geosite: SymetorInlineRuleSet,
    val geoip: SymetorInlineRuleSet,
) {
    val geositeTag: String get() = geosite.tag
    val geoipTag: String get() = geoip.tag
}
