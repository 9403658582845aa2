package io.symetor.android.config

/**
 * DNS policy material.
 */
data class SymetorDnsPolicy(
    /** Tag advertised for the emitted DNS server. */
    val serverTag: String,
    /** DNS server type. */
    val serverType: String,
    val server: String,
    val serverPort: Int,
    val path: String,
    /** Outbound tag used by the DNS server connection. */
    val detour: String,
    /** TLS certificate name. */
    val tlsServerName: String,
    /** Final DNS server tag. */
    val `final`: String,
    val insecure: Boolean = false,
    /** Local DNS server tag, if any. */
    val localServerTag: String? = null,
    val localRuleSetTags: List<String> = emptyList(),
)
