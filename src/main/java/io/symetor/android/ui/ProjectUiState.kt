/*
 * Combines the runtime state, the latest failure, the bundled session and presentation inputs,
 * data-plane evidence and the session snapshot into one SymetorUiState through
 * SymetorUiProjection. Before projecting, it works out which mode is selected, which is active and
 * which is offered for help. It reads the clock once per call.
 */
package io.symetor.android.ui

import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorConnectionState
import io.symetor.android.core.SymetorFailure
import io.symetor.android.platform.SymetorDataPlaneEvidence

internal fun projectUiState(
    state: SymetorConnectionState,
    failure: SymetorFailure?,
    inputs: Triple<SymetorSessionUiState, SymetorConnectionViewModel.Presentation, String?>,
    evidence: SymetorDataPlaneEvidence,
    snapshot: SymetorSessionSnapshot,
): SymetorUiState {
    val session = inputs.first
    val presentation = inputs.second
    val authDiagnosticCode = inputs.third
    val status = SymetorRuntimeDisplay.statusOf(state)
    val connectedMode = SymetorRuntimeDisplay.connectedModeOf(state)
    val inFlight = SymetorAvatarPresentation.isInFlight(status)
    // The connected mode wins. The requested mode fills in only while an attempt is in flight;
    // otherwise the result is null.
    val runtimeActiveMode = connectedMode ?: if (inFlight) presentation.requestedMode else null
    // Falls back to the last session mode and then to SMART, so selectedMode is never null.
    val selectedMode = runtimeActiveMode ?: presentation.sessionMode ?: SymetorConnectionMode.SMART
    // helpMode is not shown while a connect attempt is running.
    val helpMode = if (inFlight) null else presentation.helpMode
    // True only when connected, not mid-attempt, and help points at a mode other than the active
    // one.
    val helpRequiresDisconnect = !inFlight && connectedMode != null &&
        helpMode != null && helpMode != runtimeActiveMode
    // A loaded snapshot fills in eligibility and, if missing, the display name.
    val activeSession = if (snapshot.loaded && snapshot.eligible != null) {
        session.copy(
            displayName = session.displayName.ifBlank { snapshot.accountName.orEmpty() },
            eligible = snapshot.eligible,
        )
    } else {
        session
    }
    return SymetorUiProjection.project(
        state = state,
        failureCode = failure?.code,
        session = activeSession,
        diagnostics = SymetorUiProjection.projectDiagnostics(
            evidence,
            selectedMode,
            authDiagnosticCode,
            state,
            failure?.code,
        ),
        selectedMode = selectedMode,
        activeMode = runtimeActiveMode,
        helpMode = helpMode,
        helpRequiresDisconnect = helpRequiresDisconnect,
        connectionSuccess = presentation.connectionSuccess,
        expiresAt = snapshot.expiresAt,
        now = System.currentTimeMillis(),
        planName = snapshot.planName,
    )
}
