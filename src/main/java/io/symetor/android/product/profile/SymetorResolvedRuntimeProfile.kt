/*
 * Holds one immutable set of endpoint, TLS, password, generation and timing values, and checks
 * none of them.
 */
package io.symetor.android.product.profile

/**
 * Generated equals and hashCode compare all thirteen properties, so a differing
 * authSecretGeneration alone makes two profiles unequal.
 */
data class SymetorResolvedRuntimeProfile(
    val profileId: String,
    val generation: Long,
    val assignmentId: String,
    val serverReference: String,
    val issuedAt: Long,
    val expiresAt: Long,
    val transport: String,
    val host: String,
    val port: Int,
    val tlsServerName: String,
    val tlsSpkiSha256Hex: String,
    val hysteria2Password: String,
    val authSecretGeneration: Long,
)
