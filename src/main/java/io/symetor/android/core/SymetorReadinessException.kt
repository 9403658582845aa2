/*
 * Exception for a failed data-plane readiness check, carrying the failure code and stage.
 */
package io.symetor.android.core

class SymetorReadinessException(
    override val failureCode: String,
    override val failureStage: String = "data_plane_readiness",
) : Exception("data-plane readiness failed: $failureCode"), SymetorFailureDescriptor
