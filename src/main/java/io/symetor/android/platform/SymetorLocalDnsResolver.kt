package io.symetor.android.platform

interface SymetorLocalDnsResolver {
    val isAvailable: Boolean
    val transportLabel: String

    /**
     * May throw; SymetorLocalDnsLogic treats an exception as no addresses.
     */
    fun resolve(host: String): List<String>
}
