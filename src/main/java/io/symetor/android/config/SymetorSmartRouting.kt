package io.symetor.android.config

import kotlinx.serialization.json.JsonArray

/**
 * Smart routing fragment.
 *
 * @property geositeTag sing-geosite tag.
 * @property geoipTag sing-geoip tag.
 */
data class SymetorSmartRouting(
    val geositeTag: String,
    val geoipTag: String,
    val geositeRules: JsonArray,
    val geoipRules: JsonArray,
    val localDnsTag: String = SymetorConfigAdapter.LOCAL_DNS_TAG,
)
