package io.symetor.android.product.api

import java.net.URI
import java.util.Locale

/** Server A public origins and origin normalization. */
object SymetorServerAOrigin {
    const val PUBLIC_SITE_ORIGIN = "https://service.example"
    const val PUBLIC_API_ORIGIN = "https://api.service.example"
    const val READINESS_DNS_CANARY_HOST = "service.example"
    const val READINESS_CONTROL_PLANE_PATH = "/health"

    /** Normalizes an https URI without user info, query, fragment or path to
     * `https://host[:port]` (port omitted when default), or returns null. */
    fun resolve(candidate: String): String? {
        val trimmed = candidate.trim()
        if (trimmed.isEmpty()) return null
        // A malformed string makes URI throw; runCatching turns that into null.
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") return null
        if (uri.userInfo != null || uri.query != null || uri.fragment != null) return null
        val path = uri.path.orEmpty()
        // A lone "/" counts as no path.
        if (path.isNotEmpty() && path != "/") return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (host.isEmpty()) return null
        val port = uri.port
        return "https://" + if (port != -1 && port != 443) "$host:$port" else host
    }
}
