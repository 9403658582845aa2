/*
 * Reacts to each runtime state by comparing its status with the previous status stored on the
 * model. A move into CONNECTED from PREPARING or CONNECTING raises a success flag for a set time,
 * and any status other than CONNECTED clears it. Statuses that are not in flight drop the
 * requested mode.
 */
package io.symetor.android.ui

import androidx.lifecycle.viewModelScope
import io.symetor.android.core.SymetorConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Observes runtime transitions and updates the view model's presentation. */
internal class StateChangeCollector(
    private val model: SymetorConnectionViewModel
) : FlowCollector<SymetorConnectionState> {
    override suspend fun emit(value: SymetorConnectionState) {
        val nextStatus = SymetorRuntimeDisplay.statusOf(value)
        val previous = model.previousStatus
        // Stored before the checks below, so the next emission compares against this status.
        model.previousStatus = nextStatus
        val justConnected = nextStatus == SymetorRuntimeStatus.CONNECTED &&
            (previous == SymetorRuntimeStatus.PREPARING || previous == SymetorRuntimeStatus.CONNECTING)
        if (justConnected) {
            // Cancels any earlier timer so a reconnect gets the full display time instead of being
            // cleared early.
            model.successJob?.cancel()
            model.setPresentation { it.copy(connectionSuccess = true) }
            // Show the success state briefly, then clear it.
            model.successJob = model.viewModelScope.launch {
                delay(SymetorMessageState.CONNECTION_SUCCESS_MS)
                model.setPresentation { it.copy(connectionSuccess = false) }
            }
        } else if (nextStatus != SymetorRuntimeStatus.CONNECTED) {
            model.successJob?.cancel()
            model.successJob = null
            model.setPresentation { it.copy(connectionSuccess = false) }
        }
        if (!model.inFlightStatus(nextStatus)) {
            model.setPresentation { it.copy(requestedMode = null) }
        }
        // Records the connected mode as the session mode, so later projections fall back to it.
        if (nextStatus == SymetorRuntimeStatus.CONNECTED && model.connectedModeOf(value) != null) {
            model.setPresentation { it.copy(sessionMode = model.connectedModeOf(value), requestedMode = null) }
        }
        if (nextStatus == SymetorRuntimeStatus.DISCONNECTED && model.sessionState.value.signedIn) {
            // A disconnect while signed in reloads the session snapshot.
            model.refreshSnapshot()
        }
    }
}
