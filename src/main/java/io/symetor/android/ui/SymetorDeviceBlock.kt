/*
 * Reasons a device can be blocked from use in the session.
 */
package io.symetor.android.ui

enum class SymetorDeviceBlock {
    AUTO_REPLACED,
    USER_DISABLED,
    ADMIN_DISABLED,
}
