/*
 * Carries the inputs executeAction reads to choose connect, disconnect or no action for the
 * avatar.
 */
package io.symetor.android.ui

import io.symetor.android.core.SymetorConnectionMode

data class SymetorAvatarExecuteContext(
    val signedIn: Boolean,
    val busy: Boolean,
    val runtimeStatus: SymetorRuntimeStatus,
    val selectedMode: SymetorConnectionMode?,
    val connectedMode: SymetorConnectionMode?
)
