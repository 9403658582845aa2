/*
 * Converts shortcut lists to and from a JSON array string. encode writes one object per shortcut
 * with fixed keys, storing iconKey under "icon" and iconKind by enum name. decode parses that
 * array back, drops entries that fail, and sorts the rest with SymetorSiteShortcutRules. A null
 * result from decode marks unusable input, which is kept apart from a valid empty list.
 */
package io.symetor.android.ui.shortcuts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object SymetorSiteShortcutCodec {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(sites: List<SymetorSiteShortcut>): String = JsonArray(
        sites.map {
            JsonObject(
                mapOf(
                    "id" to JsonPrimitive(it.id),
                    "label" to JsonPrimitive(it.label),
                    "url" to JsonPrimitive(it.url),
                    "origin" to JsonPrimitive(it.origin),
                    "icon" to JsonPrimitive(it.iconKey),
                    "iconKind" to JsonPrimitive(it.iconKind.name),
                    "builtIn" to JsonPrimitive(it.builtIn),
                    "order" to JsonPrimitive(it.order),
                )
            )
        }
    ).toString()

    /**
     * Returns null for null or unparsable text, for a non-array, or when no entry decodes; an
     * empty array gives emptyList() only if allowEmpty is true. Example: two entries, one missing
     * "order", yield a sorted one-element list.
     */
    fun decode(raw: String?, allowEmpty: Boolean): List<SymetorSiteShortcut>? {
        raw ?: return null
        val array = runCatching { json.parseToJsonElement(raw).jsonArray }.getOrNull() ?: return null
        if (array.isEmpty()) return if (allowEmpty) emptyList() else null
        return array.mapNotNull(::decodeEntry).takeIf { it.isNotEmpty() }?.let(SymetorSiteShortcutRules::sorted)
    }

    /**
     * A missing key, a wrong JSON type, a non-boolean or non-int value, or an unknown iconKind
     * name throws inside runCatching and becomes null, so only that entry is skipped.
     */
    private fun decodeEntry(element: JsonElement): SymetorSiteShortcut? = runCatching {
        val obj = element.jsonObject
        SymetorSiteShortcut(
            id = obj.getValue("id").jsonPrimitive.content,
            label = obj.getValue("label").jsonPrimitive.content,
            url = obj.getValue("url").jsonPrimitive.content,
            origin = obj.getValue("origin").jsonPrimitive.content,
            iconKey = obj.getValue("icon").jsonPrimitive.content,
            iconKind = SymetorSiteIconKind.valueOf(obj.getValue("iconKind").jsonPrimitive.content),
            builtIn = obj.getValue("builtIn").jsonPrimitive.boolean,
            order = obj.getValue("order").jsonPrimitive.int,
        )
    }.getOrNull()
}
