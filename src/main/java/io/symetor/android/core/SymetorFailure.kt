package io.symetor.android.core

/**
 * Runtime failure described by a [code] and the [stage] it occurred in.
 */
data class SymetorFailure(
    val code: String,
    val stage: String,
)
