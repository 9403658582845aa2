/*
 * Immutable profile record combining identity and generation, validity window, revocation flag,
 * transport, server assignment, secret payload and lifecycle fields.
 */
package io.symetor.android.product.api

data class SymetorCandidateProfile(
    val profileId: String,
    val generation: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val revoked: Boolean,
    val transport: String,
    val serverAssignment: SymetorServerAssignment,
    val transportSecretPayload: SymetorTransportSecretPayload,
    val lifecycleSchemaVersion: String,
    val lifecycleRoutingOwner: String,
    val lifecycleModeNeutral: Boolean
)
