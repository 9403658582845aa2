/*
 * Gathers fixed size, count, timing and header constants, plus a list of host suffixes.
 */
package io.symetor.android.ui.shortcuts

object SymetorSiteIconLimits {
    /**
     * 256 * 1024 is 262,144 bytes; MAX_ICON_BYTES below is 131,072.
     */
    const val MAX_HTML_BYTES = 256 * 1024
    const val MAX_ICON_BYTES = 128 * 1024
    const val MAX_DIMENSION = 256
    const val MIN_DIMENSION = 8
    const val MAX_URL_LENGTH = 2048
    const val MAX_CANDIDATE_ICONS = 4
    const val MAX_REDIRECTS = 3
    const val TIMEOUT_MS = 5_000
    const val MAX_CACHED_ICONS = 64
    const val MAX_ATTEMPTS = 2
    /**
     * A Long literal, unlike TIMEOUT_MS, which is an Int.
     */
    const val RETRY_DELAY_MS = 250L
    const val USER_AGENT = "Symetor-Android-Favicon/1.0"
    const val HTML_ACCEPT = "text/html,application/xhtml+xml;q=0.9,*/*;q=0.1"
    const val ICON_ACCEPT = "image/png,image/jpeg,image/gif,image/webp,image/bmp,image/x-icon;q=0.9,*/*;q=0.1"
    const val KEY_PREFIX = "site-icon:"
    /**
     * A plain val, because const cannot hold a List.
     */
    val BLOCKED_HOST_SUFFIXES = listOf("localhost", "local", "internal", "home.arpa", "lan", "corp")
}
