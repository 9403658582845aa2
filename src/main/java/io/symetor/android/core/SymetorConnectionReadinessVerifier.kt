package io.symetor.android.core

/** Readiness check for a connection mode. */
interface SymetorConnectionReadinessVerifier {
    suspend fun verify(mode: SymetorConnectionMode): SymetorReadinessResult
}
