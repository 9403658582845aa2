/*
 * Starts the core from a JSON config string and stops or closes it; each call can throw
 * SymetorCoreException.
 */
package io.symetor.android.core

/** Core runtime lifecycle. */
interface SymetorCoreRuntime {
    @Throws(SymetorCoreException::class)
    fun start(configJson: String)

    @Throws(SymetorCoreException::class)
    fun stop()

    @Throws(SymetorCoreException::class)
    fun close()
}
