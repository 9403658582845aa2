/*
 * Converts session material to and from a flat JSON object kept in the session slot. load returns
 * null for an empty slot. It clears the slot and throws a schema error when the text is not a JSON
 * object, or when accountId or accessToken is missing or empty. save writes a fixed set of fields,
 * and exceptions from the secret store pass through.
 */
package io.symetor.android.product.security

import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.api.SymetorSessionMaterial
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Stores the session as a JSON envelope in the secret store. */
class SymetorSessionStore(private val secretStore: SymetorSecretStore) {
    private val json = Json { ignoreUnknownKeys = false }

    fun load(): SymetorSessionMaterial? {
        val payload = secretStore.read(SymetorSecretStore.SLOT_SESSION) ?: return null
        val envelope = try {
            // Malformed text and valid JSON that is not an object both fall into the run block
            // below.
            json.parseToJsonElement(payload) as? JsonObject
        } catch (_: Throwable) {
            null
        } ?: run {
            // If clear itself throws, that error replaces the schema error.
            clear()
            throw SymetorProductException(
                SymetorProductError.SESSION_SCHEMA_REJECTED,
                "stored session is invalid",
                STAGE,
            )
        }
        // A JSON string, number or boolean is taken as its text content; an array or object yields
        // null.
        val accountId = envelope["accountId"]?.primitive()
        val displayName = envelope["displayName"]?.primitive()
        val accessKey = envelope["accessToken"]?.primitive()
        // An expiresAt that is missing or does not parse as a Long becomes null instead of
        // rejecting the session; for example "123" gives 123 and "abc" gives null.
        val expiration = envelope["expiresAt"]?.primitive()?.toLongOrNull()
        if (accountId.isNullOrEmpty() || accessKey.isNullOrEmpty()) {
            clear()
            throw SymetorProductException(
                SymetorProductError.SESSION_SCHEMA_REJECTED,
                "stored session is invalid",
                STAGE,
            )
        }
        // A missing displayName is returned as an empty string.
        return SymetorSessionMaterial(accountId, displayName.orEmpty(), accessKey, expiration)
    }

    fun save(session: SymetorSessionMaterial) {
        val envelope = buildJsonObject {
            put("accountId", session.accountId)
            put("displayName", session.displayName)
            put("accessToken", session.accessKey)
            put("refreshToken", "")
            // expiresAt is omitted when null, and load reads the absence back as null.
            session.expiresAt?.let { put("expiresAt", it) }
        }
        secretStore.write(SymetorSecretStore.SLOT_SESSION, envelope.toString())
    }

    fun clear() = secretStore.remove(SymetorSecretStore.SLOT_SESSION)

    private fun JsonElement.primitive(): String? = (this as? JsonPrimitive)?.content

    private companion object {
        const val STAGE = "session_store"
    }
}
