package io.symetor.android.core

/**
 * Both calls suspend, and either one may throw SymetorCoreException.
 */
interface SymetorVpnGateway {
    @Throws(SymetorCoreException::class)
    suspend fun prepareTunnel(mode: SymetorConnectionMode)

    @Throws(SymetorCoreException::class)
    suspend fun releaseTunnel()
}
