package io.symetor.android.ui.shortcuts

/** Failure classes for loading a site icon. */
enum class SymetorSiteIconFailure {
    INVALID_URL,
    DNS_RESOLUTION_FAILED,
    /**
     * Blocked addresses and cleartext are separate classes from NETWORK_FAILED and TIMEOUT.
     */
    PRIVATE_ADDRESS_BLOCKED,
    CLEARTEXT_NOT_ALLOWED,
    HTTP_STATUS,
    TIMEOUT,
    NETWORK_FAILED,
    FORMAT_UNSUPPORTED,
    DECODE_FAILED,
    CACHE_WRITE_FAILED,
}
