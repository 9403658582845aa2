/*
 * Bundles in one value all the connection status, colors, modes, account details, control states
 * and optional session, diagnostics and error data that the UI shows.
 */
package io.symetor.android.ui

import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorConnectionState

/**
 * As a data class it compares by value and supports copy. The last four properties have defaults,
 * so callers may omit them. connectedMode may be null, while selectedMode is never null.
 */
data class SymetorUiState(
    val state: SymetorConnectionState,
    val runtimeStatus: SymetorRuntimeStatus,
    val color: SymetorStatusColor,
    val bodyColorRes: Int,
    val riveColorState: Int,
    val selectedMode: SymetorConnectionMode,
    val connectedMode: SymetorConnectionMode?,
    val centerMessage: SymetorCenterMessage,
    val modeExplanationRes: Int?,
    val expiryLabel: String?,
    val expiryExpired: Boolean,
    val accountName: String?,
    val planName: String?,
    val signedIn: Boolean,
    val busy: Boolean,
    val canExecuteAvatar: Boolean,
    val executeAction: SymetorAvatarExecuteAction,
    val smartControl: SymetorAvatarModeControlState,
    val globalControl: SymetorAvatarModeControlState,
    val canSignOut: Boolean,
    val accountStatusRes: Int? = null,
    val session: SymetorSessionUiState = SymetorSessionUiState(),
    val diagnostics: SymetorDiagnosticsUiState = SymetorDiagnosticsUiState(),
    val error: SymetorErrorCopy? = null,
)
