package io.symetor.android.ui

/** Per-mode rendering state. */
data class SymetorAvatarModeControlState(
    val intent: Boolean,
    val pending: Boolean,
    val active: Boolean,
    val disabled: Boolean
)
