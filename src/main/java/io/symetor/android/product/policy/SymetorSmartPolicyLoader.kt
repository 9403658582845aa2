/*
 * Builds a SymetorSmartPolicy from packaged assets only after SHA-256 checks. load compares the
 * index, SMART authority and DNS authority against constant digests, then parses the SMART
 * authority and has loadInlineRuleSet read, hash-check and parse each referenced rule-set file.
 * Every failure, from a missing asset to bad JSON or a mismatch, surfaces through unavailable with
 * one error code and stage, so callers get either a complete policy or that exception.
 */
package io.symetor.android.product.policy

import io.symetor.android.product.api.SymetorJson
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Verifies the pinned policy index and authority hashes and extracts the two SMART inline rule
 * sets, each checked against the hash its authority entry declares.
 */
class SymetorSmartPolicyLoader(private val assets: SymetorPolicyAssets) {
    fun load(): SymetorSmartPolicy {
        // All three pinned checks run before any parsing, so a missing or altered file fails
        // before its content is used; the index and DNS authority are only hash-checked here,
        // never parsed.
        verifyPinned(INDEX_FILE, INDEX_SHA256, "policy index")
        verifyPinned(SMART_AUTHORITY_FILE, SMART_AUTHORITY_SHA256, "SMART routing authority")
        verifyPinned(DNS_AUTHORITY_FILE, DNS_AUTHORITY_SHA256, "DNS authority")

        // The SMART authority is read a second time for parsing, and its file name serves as the
        // error label if it is not a JSON object.
        val authority = parse(requireBytes(SMART_AUTHORITY_FILE, "SMART routing authority"), SMART_AUTHORITY_FILE)
        val authorityId = SymetorJson.string(authority, "authorityId", STAGE, 1, 128)
        val version = SymetorJson.string(authority, "version", STAGE, 1, 32)
        val geosite = loadInlineRuleSet(authority, "domesticGeositeInline", GEOSITE_TAG)
        val geoip = loadInlineRuleSet(authority, "domesticGeoIpInline", GEOIP_TAG)
        return SymetorSmartPolicy(authorityId, version, geosite, geoip)
    }

    private fun loadInlineRuleSet(
        authority: JsonObject,
        section: String,
        expectedTag: String,
    ): SymetorInlineRuleSet {
        // Checks run in a fixed order (section, tag, format, path, hash, then the file's content),
        // and the first failure is the one reported.
        val descriptor = SymetorJson.objectAt(authority, section, STAGE)
        val tag = SymetorJson.string(descriptor, "tag", STAGE, 1, 128)
        if (tag != expectedTag) {
            throw unavailable("$section tag is not the frozen SMART tag")
        }
        val format = SymetorJson.string(descriptor, "format", STAGE, 1, 32)
        if (format != "source") {
            throw unavailable("$section format must be the packaged inline source")
        }
        val path = SymetorJson.string(descriptor, "path", STAGE, 1, 256)
        // Both bounds are 64, the length of a hex SHA-256 digest; the path and hash come from the
        // authority whose own digest load already checked.
        val hash = SymetorJson.string(descriptor, "sha256", STAGE, 64, 64)
        val bytes = requireBytes(path, section)
        if (!SymetorSha256.matches(bytes, hash)) {
            throw unavailable("$section SHA-256 mismatch")
        }
        // Parse errors and a non-object root both become the same unavailable error.
        val source = runCatching { SymetorJson.parser.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject }
            .getOrElse { throw unavailable("$section is not a JSON rule-set document") }
        val sourceVersion = SymetorJson.int(source, "version", STAGE, 1, 1_000_000)
        // A missing rules key gives null and a non-array value makes jsonArray throw; runCatching
        // folds both into the no-rules error.
        val rules = runCatching { source["rules"]?.jsonArray }.getOrNull()
            ?: throw unavailable("$section has no rules array")
        if (rules.isEmpty()) {
            throw unavailable("$section rule list is empty")
        }
        return SymetorInlineRuleSet(tag, sourceVersion, rules)
    }

    private fun verifyPinned(path: String, expectedSha256: String, label: String) {
        if (!SymetorSha256.matches(requireBytes(path, label), expectedSha256)) {
            throw unavailable("$label SHA-256 mismatch")
        }
    }

    /**
     * A null from the assets source becomes a missing-asset error, so verifyPinned reports absence
     * rather than a hash mismatch.
     */
    private fun requireBytes(path: String, label: String): ByteArray =
        assets.readBytes(path) ?: throw unavailable("$label asset is missing")

    private fun parse(bytes: ByteArray, label: String): JsonObject =
        runCatching { SymetorJson.parser.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject }
            .getOrElse { throw unavailable("$label is not a JSON object") }

    private fun unavailable(message: String): SymetorProductException =
        SymetorProductException(SymetorProductError.SMART_POLICY_UNAVAILABLE, message, STAGE)

    companion object {
        const val STAGE = "smart_policy"
        const val INDEX_FILE = "network-policy-index.json"
        const val INDEX_SHA256 = "cc87acb60910d8b72ac480d10280be4ada10f809c68cbbe817b72f102249afda"
        const val DNS_AUTHORITY_FILE = "dns-authority.json"
        const val DNS_AUTHORITY_SHA256 = "e7be14492fc312ce47f6f4b2fcfdd0362974405fb5903faf439dbe5bcf3511f1"
        const val SMART_AUTHORITY_FILE = "smart-routing-authority.json"
        const val SMART_AUTHORITY_SHA256 = "b56db0a6b94450c978c4dfd8e23ed840b6868a7360364b3a830e3b0a973f7a44"
        const val GEOSITE_TAG = "geosite-geolocation-cn"
        const val GEOIP_TAG = "geoip-cn"

        /** Expected SHA-256 hashes of the packaged policy files, keyed by path. */
        fun hashes(): Map<String, String> = linkedMapOf(
            INDEX_FILE to INDEX_SHA256,
            DNS_AUTHORITY_FILE to DNS_AUTHORITY_SHA256,
            SMART_AUTHORITY_FILE to SMART_AUTHORITY_SHA256,
            "rule-sets/geosite-geolocation-cn.json" to
                "75c26598c6ee10975984c7b4448a9de03ea2883e4877a6cb7d87d8066d687f3d",
            "rule-sets/geoip-cn.json" to
                "4fff7bc049431f6acc0e809e1e4e0722bd5fdb7ff1367af8aa40494bae0073a0",
        )
    }
}
