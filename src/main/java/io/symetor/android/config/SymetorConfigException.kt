/*
 * Checked exception type that carries a message and an optional underlying cause.
 */
package io.symetor.android.config

class SymetorConfigException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
