/*
 * Turns an assigned candidate profile into concrete Hysteria2 connection settings after checking
 * that the profile and the instruction embedded in it agree. resolve first validates the profile's
 * own fields. Then decodeEnvelope Base64-decodes the opaque payload into a JSON object, and
 * parseInstruction reads and checks every instruction field. The parsed instruction must match the
 * profile's id, generation, assignment, lifetime and one of its server references before the two
 * are merged into the result. Most failures surface as PROFILE_SCHEMA_REJECTED. Profile revocation
 * keeps PROFILE_REVOKED, and expiry of either the profile or the instruction keeps
 * PROFILE_EXPIRED.
 */
package io.symetor.android.product.profile

import io.symetor.android.product.SymetorBase64
import io.symetor.android.product.api.SymetorCandidateProfile
import io.symetor.android.product.api.SymetorJson
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import kotlinx.serialization.json.JsonObject
import java.util.Locale

object SymetorProfileResolver {
    const val DELIVERY_FORMAT = "OPAQUE_ENVELOPE_V1"
    const val INSTRUCTION_FORMAT = "SYMETOR_SERVER_A_RUNTIME_INSTRUCTION_V1"
    const val INSTRUCTION_SCHEMA_VERSION = 1
    const val TRANSPORT_HYSTERIA2 = "HYSTERIA2"
    const val AUTH_MODEL = "SERVER_SCOPED_STATIC_SHARED_V1"
    const val ROUTING_OWNER = "CLIENT"

    private const val STAGE = "profile_resolution"
    /**
     * Exactly 64 hex digits in either case; the accepted value is lowercased when the instruction
     * is built.
     */
    private val SPKI_PATTERN = Regex("^[0-9a-fA-F]{64}$")
    /**
     * Single-value sets passed to enumValue, so each of these fields has exactly one accepted
     * value.
     */
    private val TRANSPORTS = setOf(TRANSPORT_HYSTERIA2)
    private val AUTH_MODELS = setOf(AUTH_MODEL)
    private val ROUTING_OWNERS = setOf(ROUTING_OWNER)

    fun decodeEnvelope(profile: SymetorCandidateProfile): JsonObject {
        // The format is checked before any decoding, so an unknown format never reaches the Base64
        // decoder.
        if (profile.transportSecretPayload.format != DELIVERY_FORMAT) {
            throw schema("runtime instruction envelope format is unknown")
        }
        // Exceptions from the Base64 decoder are not caught here and reach the caller as thrown.
        val decoded = SymetorBase64.decodeStandard(profile.transportSecretPayload.payloadBase64, STAGE)
        return try {
            SymetorJson.parseObject(decoded.toString(Charsets.UTF_8), STAGE)
        } catch (error: SymetorProductException) {
            throw schema("runtime instruction payload is not a JSON object")
        }
    }

    /**
     * Other SymetorProductException codes from field reads collapse into one schema rejection.
     * Exceptions of other types pass through unchanged.
     */
    fun parseInstruction(record: JsonObject): SymetorRuntimeInstruction = try {
        parseInstructionStrict(record)
    } catch (error: SymetorProductException) {
        // A schema rejection already carries a specific message, so it is rethrown unchanged.
        if (error.code == SymetorProductError.PROFILE_SCHEMA_REJECTED) throw error
        throw schema("runtime instruction is invalid")
    }

    private fun parseInstructionStrict(record: JsonObject): SymetorRuntimeInstruction {
        // Fields are read in order, and the first failed read or check stops parsing.
        if (SymetorJson.string(record, "format", STAGE, 1, 128) != INSTRUCTION_FORMAT) {
            throw schema("runtime instruction format is unsupported")
        }
        val schemaVersion = SymetorJson.int(record, "schemaVersion", STAGE, 1, 1)
        // Only schema version 1 is accepted.
        if (schemaVersion != INSTRUCTION_SCHEMA_VERSION) {
            throw schema("runtime instruction schema version is unsupported")
        }
        val issuedAt = SymetorJson.long(record, "issuedAt", STAGE, 1, Long.MAX_VALUE)
        val expiresAt = SymetorJson.long(record, "expiresAt", STAGE, 1, Long.MAX_VALUE)
        // Example: issuedAt 100 with expiresAt 100 is rejected, because the lifetime must be
        // strictly positive.
        if (expiresAt <= issuedAt) throw schema("runtime instruction lifetime is invalid")
        // A revoked instruction is a schema rejection here, unlike a revoked profile in resolve,
        // which uses PROFILE_REVOKED.
        if (SymetorJson.boolean(record, "revoked", STAGE)) throw schema("runtime instruction is revoked")

        // All six sections must be objects and are fetched before any field inside them is read.
        val profile = SymetorJson.objectAt(record, "profile", STAGE)
        val assignment = SymetorJson.objectAt(record, "assignment", STAGE)
        val runtime = SymetorJson.objectAt(record, "runtime", STAGE)
        val tls = SymetorJson.objectAt(record, "tls", STAGE)
        val auth = SymetorJson.objectAt(record, "auth", STAGE)
        val binding = SymetorJson.objectAt(record, "binding", STAGE)

        val profileId = SymetorJson.string(profile, "profileId", STAGE, 1, 128)
        val generation = SymetorJson.long(profile, "generation", STAGE, 1, Long.MAX_VALUE)
        val assignmentId = SymetorJson.string(assignment, "assignmentId", STAGE, 1, 128)
        val serverReference = SymetorJson.string(assignment, "serverReference", STAGE, 1, 128)
        val transport = SymetorJson.enumValue(runtime, "transport", STAGE, TRANSPORTS)
        val host = SymetorJson.string(runtime, "host", STAGE, 1, 255)
        val port = SymetorJson.int(runtime, "port", STAGE, 1, 65_535)
        val tlsServerName = SymetorJson.string(tls, "serverName", STAGE, 1, 255)
        // The insecure flag must be present and false.
        if (SymetorJson.boolean(tls, "insecure", STAGE)) {
            throw schema("runtime instruction TLS must not disable verification")
        }
        val tlsSpki = SymetorJson.string(tls, "spkiSha256", STAGE, 64, 64)
        if (!SPKI_PATTERN.matches(tlsSpki)) throw schema("runtime instruction SPKI is invalid")
        val authModel = SymetorJson.enumValue(auth, "model", STAGE, AUTH_MODELS)
        val authGeneration = SymetorJson.long(auth, "generation", STAGE, 1, Long.MAX_VALUE)
        val password = SymetorJson.string(auth, "password", STAGE, 1, 4096)
        // routingOwner is only validated; its value is not kept.
        SymetorJson.enumValue(binding, "routingOwner", STAGE, ROUTING_OWNERS)
        val modeNeutral = SymetorJson.boolean(binding, "modeNeutral", STAGE)
        val boundProfileId = SymetorJson.string(binding, "profileId", STAGE, 1, 128)
        val boundAssignmentId = SymetorJson.string(binding, "assignmentId", STAGE, 1, 128)
        val boundGeneration = SymetorJson.long(binding, "profileGeneration", STAGE, 1, Long.MAX_VALUE)
        // This runs after all binding fields are read, so a missing binding field is reported
        // before a false modeNeutral.
        if (!modeNeutral) {
            throw schema("runtime instruction is not mode-neutral")
        }
        // The binding section must repeat the profile id, assignment id and generation; for
        // example, profile generation 5 with binding profileGeneration 4 is rejected.
        if (
            boundProfileId != profileId ||
            boundAssignmentId != assignmentId ||
            boundGeneration != generation
        ) {
            throw schema("runtime instruction binding is inconsistent")
        }
        // The arguments are positional, so their order must match the constructor's parameters.
        return SymetorRuntimeInstruction(
            schemaVersion,
            issuedAt,
            expiresAt,
            profileId,
            generation,
            assignmentId,
            serverReference,
            transport,
            host,
            port,
            tlsServerName,
            tlsSpki.lowercase(Locale.ROOT),
            authModel,
            authGeneration,
            password
        )
    }

    fun resolve(
        profile: SymetorCandidateProfile,
        now: () -> Long = System::currentTimeMillis
    ): SymetorResolvedRuntimeProfile {
        // Cheap checks on the profile's own fields run before the envelope is decoded.
        if (profile.transport != TRANSPORT_HYSTERIA2) {
            throw schema("assigned profile transport is unsupported")
        }
        if (profile.revoked) throw SymetorProductException(
            SymetorProductError.PROFILE_REVOKED,
            "assigned profile is revoked",
            STAGE
        )
        // An expiresAt equal to issuedAt is a schema rejection, not an expiry, and is checked
        // before the clock.
        if (profile.expiresAt <= profile.issuedAt) {
            throw schema("assigned profile lifetime is invalid")
        }
        // now is called again below for the instruction, so the two expiry checks may see
        // different times.
        if (profile.expiresAt <= now()) {
            throw SymetorProductException(
                SymetorProductError.PROFILE_EXPIRED,
                "assigned profile is expired",
                STAGE
            )
        }
        // Both lifecycle fields are required: modeNeutral must be true and the routing owner must
        // be CLIENT.
        if (!profile.lifecycleModeNeutral || profile.lifecycleRoutingOwner != ROUTING_OWNER) {
            throw schema("assigned profile is not mode-neutral")
        }
        val instruction = parseInstruction(decodeEnvelope(profile))
        // This runs before the lifetime binding check, so an instruction that has already expired
        // reports PROFILE_EXPIRED even when its lifetime differs from the profile's.
        if (instruction.expiresAt <= now()) {
            throw SymetorProductException(
                SymetorProductError.PROFILE_EXPIRED,
                "runtime instruction is expired",
                STAGE
            )
        }
        if (instruction.profileId != profile.profileId) {
            throw schema("runtime instruction profile binding mismatch")
        }
        if (instruction.profileGeneration != profile.generation) {
            throw schema("runtime instruction generation mismatch")
        }
        if (instruction.assignmentId != profile.serverAssignment.assignmentId) {
            throw schema("runtime instruction assignment mismatch")
        }
        // Only membership is required; the instruction's server may sit at any position in the
        // ordered list.
        if (instruction.serverReference !in profile.serverAssignment.orderedServerReferences) {
            throw schema("runtime instruction server reference mismatch")
        }
        // Lifetimes must be equal, not just overlapping; for example, a profile spanning 1000 to
        // 2000 with an instruction spanning 1000 to 1999 is rejected.
        if (
            instruction.issuedAt != profile.issuedAt ||
            instruction.expiresAt != profile.expiresAt
        ) {
            throw schema("runtime instruction lifetime binding mismatch")
        }
        // Identity and lifetime come from the profile, and connection details and the secret come
        // from the instruction; the checks above make their shared values equal either way.
        return SymetorResolvedRuntimeProfile(
            profileId = profile.profileId,
            generation = profile.generation,
            assignmentId = instruction.assignmentId,
            serverReference = instruction.serverReference,
            issuedAt = profile.issuedAt,
            expiresAt = profile.expiresAt,
            transport = instruction.transport,
            host = instruction.host,
            port = instruction.port,
            tlsServerName = instruction.tlsServerName,
            tlsSpkiSha256Hex = instruction.tlsSpkiSha256Hex,
            hysteria2Password = instruction.authPassword,
            authSecretGeneration = instruction.authGeneration
        )
    }

    /**
     * Only builds the exception; every caller throws it.
     */
    private fun schema(message: String) = SymetorProductException(
        SymetorProductError.PROFILE_SCHEMA_REJECTED,
        message,
        STAGE
    )
}
