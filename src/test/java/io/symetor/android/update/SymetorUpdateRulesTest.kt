/*
 * Holds the manifest contract and the auto-check timing in plain JVM tests. The parser test starts
 * from one valid object. For each field it either swaps in a value or drops the key, then expects
 * the result to be accepted or rejected as InvalidManifest. Text that is not a JSON object must be
 * rejected as InvalidJson. The policy test checks the edges of the once-per-interval rule.
 */
package io.symetor.android.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SymetorUpdateRulesTest {
    private val valid: JsonObject = Json.parseToJsonElement(
        """{"schema":1,"platform":"android","versionCode":2,"versionName":"2.0.0","publishedAt":"2026-12-01",""" +
            """"apkUrl":"https://example.org/a.apk","sha256":"${"ab".repeat(32)}","releaseNotes":["Fix"]}"""
    ) as JsonObject

    /**
     * A null value removes the key and any other value replaces or adds it; both build new maps,
     * so `valid` stays unchanged for the next case.
     */
    private fun variant(key: String, value: JsonElement?) =
        JsonObject(if (value == null) valid - key else valid + (key to value)).toString()

    private fun strings(vararg values: String) = values.map { JsonPrimitive(it) }

    @Test
    fun parserAcceptsTheContractAndRejectsEachBrokenField() {
        assertEquals(
            SymetorUpdateManifest(2, "2.0.0", "2026-12-01", "https://example.org/a.apk", "ab".repeat(32), listOf("Fix")),
            SymetorUpdateManifestParser.parse(valid.toString())
        )
        // Boundaries that must still pass: an upper-case scheme and upper-case hex, zero or
        // exactly 20 notes of 500 characters, a 64-character versionName, and unknown keys.
        val accepted = mapOf(
            "apkUrl" to strings("HTTPS://example.org/a.apk"),
            "sha256" to strings("AB".repeat(32)),
            "releaseNotes" to listOf(buildJsonArray { }, buildJsonArray { repeat(20) { add(JsonPrimitive("n".repeat(500))) } }),
            "versionName" to strings("v".repeat(64)),
            "unknown" to strings("ignored"),
        )
        for ((key, values) in accepted) for (value in values) {
            assertTrue("$key=$value", SymetorUpdateManifestParser.parse(variant(key, value)) != null)
        }
        // Each limit one step past the accepted case: 65 characters, 501-character or 21 notes,
        // and a 62-character or non-hex hash. A versionCode of 3,000,000,000 exceeds Int's
        // 2,147,483,647. Platform is case-sensitive, and dates must be zero-padded with no time
        // part.
        val rejected = mapOf(
            "schema" to listOf(JsonPrimitive(2), JsonPrimitive("1"), null),
            "platform" to listOf(JsonPrimitive("ios"), JsonPrimitive("Android"), null),
            "versionCode" to listOf(JsonPrimitive(0), JsonPrimitive("2"), JsonPrimitive(2.5), JsonPrimitive(3_000_000_000), null),
            "versionName" to strings(" ", "v".repeat(65)) + listOf(JsonPrimitive(2), null),
            "publishedAt" to strings("2026-12-1", "01-12-2026", "2026-12-01T00:00") + listOf(null),
            "apkUrl" to strings("http://example.org/a.apk", "https:///a.apk", "not a url", "https://e.org/" + "a".repeat(2040)) + listOf(null),
            "sha256" to strings("ab".repeat(31), "zz".repeat(32)) + listOf(null),
            "releaseNotes" to listOf(
                JsonPrimitive("Fix"),
                buildJsonArray { add(JsonPrimitive(1)) },
                buildJsonArray { add(JsonPrimitive("n".repeat(501))) },
                buildJsonArray { repeat(21) { add(JsonPrimitive("n")) } },
                null,
            ),
        )
        for ((key, values) in rejected) for (value in values) {
            assertEquals("$key=$value", SymetorUpdateManifestParse.InvalidManifest, SymetorUpdateManifestParser.parseDetailed(variant(key, value)))
        }
        // A trailing comma makes the last text malformed JSON, while "[]" and "\"x\"" parse as
        // JSON but are not objects; all of them count as InvalidJson.
        for (text in listOf("", "[]", "\"x\"", "not json", "{\"schema\":1,}")) {
            assertEquals(text, SymetorUpdateManifestParse.InvalidJson, SymetorUpdateManifestParser.parseDetailed(text))
        }
    }

    @Test
    fun policyChecksOncePerDayWhileEnabled() {
        val day = SymetorUpdatePolicy.AUTO_CHECK_INTERVAL_MS
        val now = 1_800_000_000_000L
        // A last check of 0 is long enough ago to be due. Exactly one interval ago is due, since
        // now minus (now minus day) equals day, but one millisecond less is not.
        assertTrue(SymetorUpdatePolicy.isAutoCheckDue(true, now, 0))
        assertTrue(SymetorUpdatePolicy.isAutoCheckDue(true, now, now - day))
        assertFalse(SymetorUpdatePolicy.isAutoCheckDue(true, now, now - day + 1))
        // A last check stamped in the future is never due, and a disabled check is never due, even
        // with a last check of 0.
        assertFalse(SymetorUpdatePolicy.isAutoCheckDue(true, now, now + 1))
        assertFalse(SymetorUpdatePolicy.isAutoCheckDue(false, now, 0))
    }
}
