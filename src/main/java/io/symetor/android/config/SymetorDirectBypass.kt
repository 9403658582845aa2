package io.symetor.android.config

/**
 * IP-CIDR and domain-suffix entries that bypass the core outbound.
 */
data class SymetorDirectBypass(
    val ipCidr: List<String> = emptyList(),
    val domainSuffix: List<String> = emptyList(),
) {
    /**
     * True only when both lists are empty, meaning no bypass entries.
     */
    val isEmpty: Boolean get() = ipCidr.isEmpty() && domainSuffix.isEmpty()
}
