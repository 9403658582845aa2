/*
 * Holds only pure functions and no mutable state, so callers can recompute on every status change.
 * The runtime status goes through deriveConnectionVisualState, and that result feeds
 * deriveColorState. The IN_FLIGHT set, read through isInFlight, blocks both executeAction and
 * modeControlState during transitions.
 */
package io.symetor.android.ui

import io.symetor.android.core.SymetorConnectionMode

/**
 * Translates the runtime status and the selected/connected connection mode into
 * the avatar's visual state, body color, execute action and per-mode control state.
 */
object SymetorAvatarPresentation {

    /**
     * PREPARING and CONNECTING both render as connecting. Any status not listed, such as
     * DISCONNECTING, falls through to DISCONNECTED.
     */
    fun deriveConnectionVisualState(status: SymetorRuntimeStatus): ConnectionVisualState = when (status) {
        SymetorRuntimeStatus.PREPARING, SymetorRuntimeStatus.CONNECTING -> ConnectionVisualState.CONNECTING
        SymetorRuntimeStatus.CONNECTED -> ConnectionVisualState.CONNECTED
        SymetorRuntimeStatus.CONNECTION_FAILED -> ConnectionVisualState.FAILED
        else -> ConnectionVisualState.DISCONNECTED
    }

    /**
     * Only a CONNECTED state picks a mode color. For example, connectedMode null with selectedMode
     * GLOBAL gives GLOBAL_CONNECTED, and both null gives DEFAULT.
     */
    fun deriveColorState(
        visualState: ConnectionVisualState,
        selectedMode: SymetorConnectionMode?,
        connectedMode: SymetorConnectionMode?
    ): RiveColorState = when (visualState) {
        // Prefer the confirmed connected mode over the draft selection.
        ConnectionVisualState.CONNECTED -> when (connectedMode ?: selectedMode) {
            SymetorConnectionMode.SMART -> RiveColorState.SMART_CONNECTED
            SymetorConnectionMode.GLOBAL -> RiveColorState.GLOBAL_CONNECTED
            null -> RiveColorState.DEFAULT
        }
        ConnectionVisualState.FAILED -> RiveColorState.FAILED
        ConnectionVisualState.CONNECTING, ConnectionVisualState.DISCONNECTED ->
            RiveColorState.DEFAULT
    }

    fun isInFlight(status: SymetorRuntimeStatus): Boolean = status in IN_FLIGHT

    /**
     * Checks run in order: signed out or busy, then no selection, then in-flight, then status. For
     * example, CONNECTED with a selection gives DISCONNECT, and CONNECTION_FAILED gives CONNECT so
     * a retry is possible.
     */
    fun executeAction(context: SymetorAvatarExecuteContext): SymetorAvatarExecuteAction {
        if (!context.signedIn || context.busy) return SymetorAvatarExecuteAction.NONE
        // No action without a selected mode.
        if (context.selectedMode == null) return SymetorAvatarExecuteAction.NONE
        if (isInFlight(context.runtimeStatus)) return SymetorAvatarExecuteAction.NONE
        return when (context.runtimeStatus) {
            SymetorRuntimeStatus.CONNECTED -> SymetorAvatarExecuteAction.DISCONNECT
            SymetorRuntimeStatus.DISCONNECTED,
            SymetorRuntimeStatus.CONNECTION_FAILED -> SymetorAvatarExecuteAction.CONNECT
            else -> SymetorAvatarExecuteAction.NONE
        }
    }

    /**
     * Pending is set only for the selected mode while a transition runs.
     */
    fun modeControlState(
        signedIn: Boolean,
        busy: Boolean,
        runtimeStatus: SymetorRuntimeStatus,
        selectedMode: SymetorConnectionMode?,
        connectedMode: SymetorConnectionMode?,
        mode: SymetorConnectionMode
    ): SymetorAvatarModeControlState {
        val selected = selectedMode == mode
        val inFlight = isInFlight(runtimeStatus)
        val connectedLocked = runtimeStatus == SymetorRuntimeStatus.CONNECTED
        return SymetorAvatarModeControlState(
            intent = selected,
            pending = selected && inFlight,
            // Active reflects the connected mode, not the draft selection.
            active = runtimeStatus == SymetorRuntimeStatus.CONNECTED && connectedMode == mode,
            disabled = busy || !signedIn || inFlight || connectedLocked
        )
    }

    /**
     * Transitional statuses. Adding one here makes executeAction return NONE for it and disables
     * every mode control.
     */
    private val IN_FLIGHT: Set<SymetorRuntimeStatus> = setOf(
        SymetorRuntimeStatus.PREPARING,
        SymetorRuntimeStatus.CONNECTING,
        SymetorRuntimeStatus.DISCONNECTING
    )
}
