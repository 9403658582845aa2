/*
 * Stores one accepted candidate profile as a JSON record under a single secret-store key and
 * refuses candidates that would move the stored generation backwards. accept checks transport,
 * revocation and expiry, then reads the stored record through storedRecord and compares
 * generations before writing the record built by encode. That record embeds the string from
 * encodePayload, which a same-generation candidate must match exactly. Text that does not parse to
 * a JSON object makes both accept and acceptedGeneration throw. A record without a numeric
 * generation gives null from acceptedGeneration but a rejection from accept, and clear removes
 * either kind.
 */
package io.symetor.android.product.profile

import io.symetor.android.product.api.SymetorCandidateProfile
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.security.SymetorSecretStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SymetorProfileRepository(
    private val secretStore: SymetorSecretStore
) {
    /**
     * Used only by storedRecord to parse stored text into a JSON tree.
     */
    private val json = Json { ignoreUnknownKeys = false }

    /**
     * Returns null both when nothing is stored and when the stored object has no generation that
     * parses as a Long.
     */
    fun acceptedGeneration(): Long? =
        (storedRecord()?.get("generation") as? JsonPrimitive)?.content?.toLongOrNull()

    fun accept(
        candidate: SymetorCandidateProfile,
        now: () -> Long = System::currentTimeMillis
    ): SymetorProfileReplacement {
        if (candidate.transport != SymetorProfileResolver.TRANSPORT_HYSTERIA2) {
            throw SymetorProductException(
                SymetorProductError.PROFILE_SCHEMA_REJECTED,
                "candidate profile uses an unsupported transport",
                STAGE
            )
        }
        if (candidate.revoked) {
            throw SymetorProductException(
                SymetorProductError.PROFILE_REVOKED,
                "candidate profile is revoked",
                STAGE
            )
        }
        // A candidate whose expiresAt equals the current time already counts as expired.
        if (candidate.expiresAt <= now()) {
            throw SymetorProductException(SymetorProductError.PROFILE_EXPIRED, "candidate profile is expired", STAGE)
        }
        // Built before the stored record is read; this exact string is what gets written below.
        val encoded = encode(candidate)
        // With no stored record, any candidate that passed the checks above is written.
        storedRecord()?.let { stored ->
            val storedGeneration = (stored["generation"] as? JsonPrimitive)?.content?.toLongOrNull()
                ?: throw SymetorProductException(
                    SymetorProductError.PROFILE_SCHEMA_REJECTED,
                    "stored profile is unusable",
                    STAGE
                )
            // Example: with 7 stored, candidate 6 throws, candidate 8 falls through to the write,
            // and candidate 7 goes to the payload comparison.
            if (candidate.generation < storedGeneration) {
                throw SymetorProductException(
                    SymetorProductError.PROFILE_GENERATION_REGRESSION,
                    "candidate profile generation is older than the accepted profile",
                    STAGE
                )
            }
            // The same generation may only be re-accepted with an identical payload.
            if (candidate.generation == storedGeneration) {
                // A missing or non-primitive payload gives null, which never equals a fresh
                // encoding and so ends in a conflict.
                val storedPayload = stored["payload"] as? JsonPrimitive
                // Both strings come from encodePayload with the same key order, so equality means
                // every encoded field matches, including revoked, server references and the secret
                // payload.
                if (storedPayload?.content != encodePayload(candidate)) {
                    throw SymetorProductException(
                        SymetorProductError.PROFILE_GENERATION_CONFLICT,
                        "candidate profile conflicts with the accepted generation",
                        STAGE
                    )
                }
                // An identical re-acceptance returns without writing anything.
                return SymetorProfileReplacement.Unchanged(candidate.generation)
            }
        }
        // Replaces any previous record under the single key.
        secretStore.write(SECRET_KEY, encoded)
        return SymetorProfileReplacement.Replaced(candidate.generation)
    }

    fun clear() {
        secretStore.remove(SECRET_KEY)
    }

    /**
     * Returns null only when the store has no value; unparseable text or any non-object JSON
     * becomes a schema rejection, because every parse failure is caught and mapped to null first.
     */
    private fun storedRecord(): JsonObject? {
        val raw = secretStore.read(SECRET_KEY) ?: return null
        return try {
            json.parseToJsonElement(raw) as? JsonObject
        } catch (error: Throwable) {
            null
        } ?: throw SymetorProductException(
            SymetorProductError.PROFILE_SCHEMA_REJECTED,
            "stored profile is unusable",
            STAGE
        )
    }

    /**
     * Several fields repeat those inside payload, but this class reads back only generation and
     * payload.
     */
    private fun encode(candidate: SymetorCandidateProfile): String = buildJsonObject {
        put("profileId", candidate.profileId)
        put("generation", candidate.generation)
        put("issuedAt", candidate.issuedAt)
        put("expiresAt", candidate.expiresAt)
        put("transport", candidate.transport)
        put("assignmentId", candidate.serverAssignment.assignmentId)
        put("payload", encodePayload(candidate))
    }.toString()

    private fun encodePayload(candidate: SymetorCandidateProfile): String = buildJsonObject {
        put("profileId", candidate.profileId)
        put("generation", candidate.generation)
        put("issuedAt", candidate.issuedAt)
        put("expiresAt", candidate.expiresAt)
        put("revoked", candidate.revoked)
        put("transport", candidate.transport)
        put("assignmentId", candidate.serverAssignment.assignmentId)
        // Joined in list order, so the same references in a different order count as a different
        // payload.
        put("orderedServerReferences", candidate.serverAssignment.orderedServerReferences.joinToString(","))
        put("deliveryFormat", candidate.transportSecretPayload.format)
        put("payloadBase64", candidate.transportSecretPayload.payloadBase64)
    }.toString()

    private companion object {
        // The one key shared by read, write and remove.
        const val SECRET_KEY = "assigned-profile"
        const val STAGE = "profile_repository"
    }
}
