/*
 * Functional interface that returns the configuration input for a given connection mode, so a
 * lambda can serve as the provider.
 */
package io.symetor.android.config

import io.symetor.android.core.SymetorConnectionMode
import java.io.IOException
import java.security.NoSuchAlgorithmException

fun interface SymetorConfigProvider {
    /**
     * The annotation makes these two failures checked exceptions for Java callers.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun configInputFor(mode: SymetorConnectionMode): SymetorConfigInput
}
