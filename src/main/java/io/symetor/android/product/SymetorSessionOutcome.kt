package io.symetor.android.product

/**
 * Outcome carried by SymetorSessionRestore, with or without a snapshot.
 */
enum class SymetorSessionOutcome {
    NO_SESSION,
    RESTORED,
    AUTH_TEMPORARILY_UNVERIFIED,
    AUTH_INVALID,
    AUTO_REPLACED,
    DEVICE_USER_DISABLED,
    DEVICE_ADMIN_DISABLED
}
