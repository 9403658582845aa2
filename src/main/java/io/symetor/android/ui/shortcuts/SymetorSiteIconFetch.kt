/*
 * Models the outcome of one site-icon fetch as a closed set of cases that callers can match
 * exhaustively with when.
 */
package io.symetor.android.ui.shortcuts

/** Single fetch result; only Ok carries body bytes. */
sealed interface SymetorSiteIconFetch {
    data class Ok(
        val status: Int,
        val location: String?,
        val contentType: String,
        val bytes: ByteArray,
    ) : SymetorSiteIconFetch

    /**
     * These cases hold no data, so they are told apart by type alone.
     */
    data object Timeout : SymetorSiteIconFetch
    data object TooLarge : SymetorSiteIconFetch
    data object Network : SymetorSiteIconFetch
}
