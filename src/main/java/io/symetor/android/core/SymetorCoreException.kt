package io.symetor.android.core

/**
 * Failure of a core runtime operation.
 */
class SymetorCoreException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
