/*
 * Carries one instruction's values as plain immutable fields, adding schemaVersion and authModel
 * beside the endpoint, TLS and timing fields, with no validation.
 */
package io.symetor.android.product.profile

/**
 * Generated equals and hashCode cover all fifteen properties, and copy() can replace any one of
 * them.
 */
data class SymetorRuntimeInstruction(
    val schemaVersion: Int,
    val issuedAt: Long,
    val expiresAt: Long,
    val profileId: String,
    val profileGeneration: Long,
    val assignmentId: String,
    val serverReference: String,
    val transport: String,
    val host: String,
    val port: Int,
    val tlsServerName: String,
    val tlsSpkiSha256Hex: String,
    val authModel: String,
    val authGeneration: Long,
    val authPassword: String,
)
