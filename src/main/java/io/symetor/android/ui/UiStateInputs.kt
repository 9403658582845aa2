package io.symetor.android.ui

/** Bundles the session, presentation and label inputs into one value for the ui state projection. */
internal fun combineUiInputs(
    state: SymetorSessionUiState,
    presentation: SymetorConnectionViewModel.Presentation,
    authDiagnosticCode: String?,
) = Triple(state, presentation, authDiagnosticCode)
