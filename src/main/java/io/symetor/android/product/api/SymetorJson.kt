/*
 * Validates Server A JSON responses against a strict shape. parseObject turns raw text into a
 * top-level object with a bounded field count, and the accessor helpers then read typed,
 * range-checked fields from it. Each failure is raised as a SymetorProductException with the
 * SERVER_A_SCHEMA_REJECTED code and the caller's stage label. Such failures include malformed
 * text, a missing field, a wrong JSON type or an out-of-range value. Required accessors throw when
 * a field is absent. The optional ones return null for an absent field or JSON null, but still
 * reject a present value of the wrong type.
 */
package io.symetor.android.product.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long

object SymetorJson {
    /**
     * Limits only the top-level object checked in parseObject, so 25 keys are rejected and 24
     * pass; nested objects read through objectAt or optionalObject are not counted.
     */
    const val MAX_OBJECT_KEYS = 24
    val parser: Json = Json {
        ignoreUnknownKeys = false
        isLenient = false
    }

    fun parseObject(text: String, stage: String): JsonObject {
        // Any throwable from parsing is wrapped, keeping the parser's error as the cause.
        val element = try {
            parser.parseToJsonElement(text)
        } catch (error: Throwable) {
            throw SymetorProductException(
                code = SymetorProductError.SERVER_A_SCHEMA_REJECTED,
                message = "Server A response is not valid JSON",
                stage = stage,
                cause = error,
            )
        }
        // Text such as "[]" or "42" is valid JSON but is rejected here because it is not an
        // object.
        val objectValue = element as? JsonObject ?: throw schema(stage, "Server A response is not an object")
        if (objectValue.size > MAX_OBJECT_KEYS) {
            throw schema(stage, "Server A response has too many fields")
        }
        return objectValue
    }

    fun objectAt(parent: JsonObject, name: String, stage: String): JsonObject =
        parent[name] as? JsonObject ?: throw schema(stage, "missing object: $name")

    fun arrayAt(parent: JsonObject, name: String, stage: String): JsonArray =
        parent[name] as? JsonArray ?: throw schema(stage, "missing array: $name")

    fun optionalObject(parent: JsonObject, name: String, stage: String): JsonObject? =
        parent[name]?.let { it as? JsonObject ?: throw schema(stage, "invalid object: $name") }

    /**
     * The length check uses String.length with inclusive bounds, so with the default min of 1 an
     * empty string "" fails. A JSON number is rejected because its isString is false.
     */
    fun string(parent: JsonObject, name: String, stage: String, min: Int = 1, max: Int = 4096): String {
        val value = parent[name] as? JsonPrimitive ?: throw schema(stage, "missing string: $name")
        if (!value.isString) throw schema(stage, "not a string: $name")
        val content = value.content
        if (content.length !in min..max) throw schema(stage, "string length out of range: $name")
        return content
    }

    /**
     * There is no minimum length here, so "" is returned as it is.
     */
    fun optionalString(parent: JsonObject, name: String, stage: String, max: Int = 4096): String? {
        val element = parent[name] ?: return null
        if (element is JsonNull) return null
        val value = element as? JsonPrimitive ?: throw schema(stage, "not a string: $name")
        if (!value.isString) throw schema(stage, "not a string: $name")
        if (value.content.length > max) throw schema(stage, "string too long: $name")
        return value.content
    }

    fun boolean(parent: JsonObject, name: String, stage: String): Boolean {
        val value = parent[name] as? JsonPrimitive ?: throw schema(stage, "missing boolean: $name")
        // This rejects a quoted "true". Any other content the library's boolean accessor cannot
        // read, such as 1 or null, becomes a schema error below.
        if (value.isString) throw schema(stage, "not a boolean: $name")
        return runCatching { value.boolean }.getOrElse { throw schema(stage, "not a boolean: $name") }
    }

    /**
     * This compares the raw content with exactly "true" or "false" instead of relying on the
     * library accessor. JSON null, whose content is "null", therefore fails.
     */
    fun strictBoolean(parent: JsonObject, name: String, stage: String): Boolean {
        val element = parent[name] ?: throw schema(stage, "missing boolean: $name")
        return when (element) {
            is JsonPrimitive -> {
                // && binds tighter than ||, so the check reads as isString or (neither "true" nor
                // "false").
                if (element.isString || element.content != "true" && element.content != "false") {
                    throw schema(stage, "not a JSON boolean: $name")
                }
                element.content == "true"
            }
            else -> throw schema(stage, "not a JSON boolean: $name")
        }
    }

    /**
     * A value the library cannot read as an Int, such as one beyond Int range, is reported as "not
     * a number". The range check is inclusive, so min 0 and max 10 rejects 11.
     */
    fun int(parent: JsonObject, name: String, stage: String, min: Int, max: Int): Int {
        val value = parent[name] as? JsonPrimitive ?: throw schema(stage, "missing number: $name")
        if (value.isString) throw schema(stage, "not a number: $name")
        val number = runCatching { value.int }.getOrElse { throw schema(stage, "not a number: $name") }
        if (number !in min..max) throw schema(stage, "number out of range: $name")
        return number
    }

    fun optionalLong(parent: JsonObject, name: String, stage: String): Long? {
        val element = parent[name] ?: return null
        // JsonNull is itself a JsonPrimitive with isString false. Without this check, null would
        // reach value.long and be reported as "not a number" instead of treated as absent.
        if (element is JsonNull) return null
        val value = element as? JsonPrimitive ?: throw schema(stage, "not a number: $name")
        if (value.isString) throw schema(stage, "not a number: $name")
        return runCatching { value.long }.getOrElse { throw schema(stage, "not a number: $name") }
    }

    fun long(parent: JsonObject, name: String, stage: String, min: Long, max: Long): Long {
        // Because this delegates to optionalLong, an explicit JSON null is reported as missing.
        val value = optionalLong(parent, name, stage) ?: throw schema(stage, "missing number: $name")
        if (value !in min..max) throw schema(stage, "number out of range: $name")
        return value
    }

    fun enumValue(parent: JsonObject, name: String, stage: String, allowed: Set<String>): String {
        // A value longer than 128 characters fails here before the set is consulted. The set check
        // is exact and case-sensitive.
        val value = string(parent, name, stage, 1, 128)
        if (value !in allowed) throw schema(stage, "unexpected value for $name")
        return value
    }

    /**
     * This returns the exception instead of throwing it, so callers write "throw schema(...)"; no
     * cause is attached.
     */
    fun schema(stage: String, message: String): SymetorProductException =
        SymetorProductException(
            code = SymetorProductError.SERVER_A_SCHEMA_REJECTED,
            message = message,
            stage = stage,
        )
}
