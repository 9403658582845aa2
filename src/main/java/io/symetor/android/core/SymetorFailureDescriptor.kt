package io.symetor.android.core

/**
 * Failure that describes itself with a [failureCode] and a [failureStage].
 */
interface SymetorFailureDescriptor {
    val failureCode: String

    val failureStage: String
}
