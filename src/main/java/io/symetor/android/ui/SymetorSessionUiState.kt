/*
 * Immutable UI state for a session; its defaults mean no signed-in user, unknown eligibility, no
 * error, not busy and phase NO_SESSION.
 */
package io.symetor.android.ui

data class SymetorSessionUiState(
    val signedIn: Boolean = false,
    val displayName: String = "",
    val eligible: Boolean? = null,
    val blockedCode: String? = null,
    val busy: Boolean = false,
    val errorCode: String? = null,
    val authPhase: SymetorAuthPhase = SymetorAuthPhase.NO_SESSION,
    val deviceBlock: SymetorDeviceBlock? = null,
)
