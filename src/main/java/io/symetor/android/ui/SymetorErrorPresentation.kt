/*
 * Maps an error code string to the copy shown for it: title, message and action string resources
 * plus flags for retry or opening the website. Matching ignores case and surrounding whitespace,
 * many codes share one copy, and only a null or blank code yields no copy.
 */
package io.symetor.android.ui

import io.symetor.android.R

object SymetorErrorPresentation {
    /**
     * Returns null only when the code is null or blank. Every other input gets a copy, including
     * codes not listed, so callers can treat null as "show nothing".
     */
    fun present(code: String?): SymetorErrorCopy? {
        // Kotlin's uppercase() does not depend on the device locale, so " invalid_credentials "
        // becomes INVALID_CREDENTIALS on every device. A null code becomes the empty string here.
        val normalized = code?.trim()?.uppercase().orEmpty()
        // This check runs after trimming, so a code made only of spaces also returns null.
        if (normalized.isEmpty()) return null
        // Each branch groups codes that show identical copy. Network, smart-mode and connection
        // failures set showsRetry, while subscription and account problems set opensWebsite
        // instead. An unlisted code such as "FOO" falls to else and gets the same connection copy
        // as the long explicit list.
        return when (normalized) {
            "INVALID_CREDENTIALS" -> SymetorErrorCopy(R.string.error_title_sign_in, R.string.error_message_sign_in, R.string.error_action_dismiss, showsRetry = false)
            "AUTH_NETWORK_TEMPORARY" -> SymetorErrorCopy(R.string.error_title_account_sync, R.string.account_status_unavailable, R.string.error_action_retry, showsRetry = true)
            "SESSION_REVOKED", "SESSION_INVALID", "AUTH_SESSION_EXPIRED", "UNAUTHORIZED", "AUTH_REQUIRED" -> SymetorErrorCopy(R.string.error_title_sign_in, R.string.error_message_session_expired, R.string.error_action_dismiss, showsRetry = false)
            "VPN_NETWORK_UNAVAILABLE", "TUN_NOT_ESTABLISHED", "UNDERLYING_NETWORK_UNAVAILABLE" -> SymetorErrorCopy(R.string.error_title_network, R.string.error_message_network, R.string.error_action_retry, showsRetry = true)
            "SMART_POLICY_UNAVAILABLE", "LOCAL_DNS_UNAVAILABLE", "SMART_REAL_CONNECTION_NOT_READY" -> SymetorErrorCopy(R.string.error_title_smart_unavailable, R.string.error_message_smart_unavailable, R.string.error_action_retry, showsRetry = true)
            "ENTITLEMENT_LIMIT_UNAVAILABLE", "SUBSCRIPTION_REQUIRED", "SUBSCRIPTION_NOT_ELIGIBLE" -> SymetorErrorCopy(R.string.error_title_subscription, R.string.error_message_subscription, R.string.error_action_open_website, opensWebsite = true, showsRetry = false)
            "ACCOUNT_NOT_ACTIVE" -> SymetorErrorCopy(R.string.error_title_account, R.string.error_message_account, R.string.error_action_open_website, opensWebsite = true, showsRetry = false)
            "DEVICE_DISABLED", "DEVICE_USER_DISABLED" -> SymetorErrorCopy(R.string.error_title_device_disabled, R.string.error_message_device_disabled, R.string.error_action_dismiss, showsRetry = false)
            "DEVICE_AUTO_REPLACED" -> SymetorErrorCopy(R.string.error_title_device_auto_replaced, R.string.error_message_device_auto_replaced, R.string.error_action_dismiss, showsRetry = false)
            "DEVICE_ACCESS_ADMIN_LOCKED", "DEVICE_ADMIN_DISABLED" -> SymetorErrorCopy(R.string.error_title_device_disabled, R.string.error_message_device_admin_disabled, R.string.error_action_dismiss, showsRetry = false)
            "SERVER_ASSIGNMENT_UNAVAILABLE", "CONTROL_PLANE_UNREACHABLE", "CONTROL_PLANE_UNAVAILABLE", "SERVER_A_CONTENT_TYPE_REJECTED", "SERVER_A_SCHEMA_REJECTED", "SERVER_A_RESPONSE_TOO_LARGE", "SERVER_A_REDIRECT_FORBIDDEN", "SERVER_A_TRANSPORT_FAILED", "REMOTE_DNS_UNAVAILABLE", "PROFILE_MISSING", "PROFILE_EXPIRED", "PROFILE_REVOKED", "PROFILE_GENERATION_CONFLICT", "PROFILE_GENERATION_REGRESSION", "PROFILE_ACKNOWLEDGEMENT_FAILED", "PROFILE_SCHEMA_REJECTED", "CORE_OUTBOUND_PROTECTION_MISSING", "DATA_PLANE_PROBE_UNAVAILABLE", "INVALID_REQUEST" -> SymetorErrorCopy(R.string.error_title_connection, R.string.error_message_connection, R.string.error_action_retry, showsRetry = true)
            // Unknown codes fall back to the generic connection copy.
            else -> SymetorErrorCopy(R.string.error_title_connection, R.string.error_message_connection, R.string.error_action_retry, showsRetry = true)
        }
    }
}
