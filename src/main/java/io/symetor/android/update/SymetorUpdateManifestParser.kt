/*
 * Turns JSON text into a SymetorUpdateManifest or reports why it could not. parseDetailed first
 * requires the text to parse as a JSON object. parseObject then checks each field in turn against
 * SymetorUpdateManifestLimits and returns null at the first failure, which parseDetailed maps to
 * InvalidManifest. parse drops the reason and yields only the manifest or null. The helpers
 * intField and stringField insist on the JSON type, so a quoted number or an unquoted string
 * counts as missing.
 */
package io.symetor.android.update

import java.net.URI
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal object SymetorUpdateManifestParser {
    private val json: Json =
        Json {
            ignoreUnknownKeys = true
        }

    private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
    /**
     * Checks only the shape of four, two and two digits joined by hyphens; month and day values
     * are not range-checked.
     */
    private val PUBLISHED_AT_PATTERN = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    fun parse(text: String): SymetorUpdateManifest? =
        (parseDetailed(text) as? SymetorUpdateManifestParse.Accepted)?.manifest

    fun parseDetailed(text: String): SymetorUpdateManifestParse {
        // A syntax error and valid JSON whose root is an array or primitive both end as
        // InvalidJson.
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: return SymetorUpdateManifestParse.InvalidJson
        return parseObject(root)?.let(SymetorUpdateManifestParse::Accepted)
            ?: SymetorUpdateManifestParse.InvalidManifest
    }

    private fun parseObject(root: JsonObject): SymetorUpdateManifest? {
        // A missing, quoted or non-integer schema reads as null and so fails here, as does any
        // number other than SCHEMA_VERSION.
        if (intField(root, "schema") != SymetorUpdateManifestLimits.SCHEMA_VERSION) return null
        if (stringField(root, "platform") != SymetorUpdateManifestLimits.PLATFORM) return null
        val versionCode = intField(root, "versionCode") ?: return null
        if (versionCode <= 0) return null
        val versionName = stringField(root, "versionName")
            ?.takeIf {
                it.isNotBlank() &&
                    it.length <= SymetorUpdateManifestLimits.MAX_VERSION_NAME_CHARS
            }
            ?: return null
        val publishedAt = stringField(root, "publishedAt")
            ?.takeIf {
                it.length <= SymetorUpdateManifestLimits.MAX_PUBLISHED_AT_CHARS &&
                    PUBLISHED_AT_PATTERN.matches(it)
            }
            ?: return null
        val apkUrl = stringField(root, "apkUrl")
            ?.takeIf {
                it.length <= SymetorUpdateManifestLimits.MAX_APK_URL_CHARS && isHttpsUrl(it)
            }
            ?: return null
        val sha256 = stringField(root, "sha256")?.takeIf { SHA256_PATTERN.matches(it) } ?: return null

        // releaseNotes must be an array, possibly empty, of at most MAX_RELEASE_NOTES strings; one
        // non-string or overlong entry rejects the whole manifest.
        val notesArray = root["releaseNotes"] as? JsonArray ?: return null
        if (notesArray.size > SymetorUpdateManifestLimits.MAX_RELEASE_NOTES) return null
        val notes = notesArray.map { element ->
            val primitive = element as? JsonPrimitive ?: return null
            if (!primitive.isString) return null
            primitive.content.takeIf { it.length <= SymetorUpdateManifestLimits.MAX_RELEASE_NOTE_CHARS }
                ?: return null
        }

        return SymetorUpdateManifest(
            versionCode = versionCode,
            versionName = versionName,
            publishedAt = publishedAt,
            apkUrl = apkUrl,
            sha256 = sha256,
            releaseNotes = notes,
        )
    }

    private fun isHttpsUrl(value: String): Boolean {
        val uri = runCatching { URI(value) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // The scheme is compared case-insensitively, so HTTPS passes; a URI with no host fails.
        return scheme == "https" && !uri.host.isNullOrBlank()
    }

    private fun intField(root: JsonObject, name: String): Int? {
        val primitive = root[name] as? JsonPrimitive ?: return null
        // Numbers given as quoted strings are rejected.
        if (primitive.isString) return null
        // intOrNull yields null for fractions, booleans and values outside the Int range.
        return primitive.intOrNull
    }

    private fun stringField(root: JsonObject, name: String): String? {
        val primitive = root[name] as? JsonPrimitive ?: return null
        return if (primitive.isString) primitive.content else null
    }
}
