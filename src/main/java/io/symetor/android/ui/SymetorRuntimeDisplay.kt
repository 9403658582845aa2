/*
 * Collapses detailed connection states into the coarser runtime status, extracts a mode only from
 * the connected states, and derives in-flight from that status through SymetorAvatarPresentation.
 */
package io.symetor.android.ui

import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorConnectionState

/** Maps connection states to the user-visible status model. */
internal object SymetorRuntimeDisplay {
    /**
     * The smart and global variants merge into one status, so the mode is lost here;
     * connectedModeOf recovers it for the connected states.
     */
    fun statusOf(state: SymetorConnectionState): SymetorRuntimeStatus = when (state) {
        SymetorConnectionState.DISCONNECTED -> SymetorRuntimeStatus.DISCONNECTED
        SymetorConnectionState.PREPARING -> SymetorRuntimeStatus.PREPARING
        SymetorConnectionState.CONNECTING_SMART,
        SymetorConnectionState.CONNECTING_GLOBAL -> SymetorRuntimeStatus.CONNECTING
        SymetorConnectionState.CONNECTED_SMART,
        SymetorConnectionState.CONNECTED_GLOBAL -> SymetorRuntimeStatus.CONNECTED
        SymetorConnectionState.DISCONNECTING -> SymetorRuntimeStatus.DISCONNECTING
        SymetorConnectionState.FAILED -> SymetorRuntimeStatus.CONNECTION_FAILED
    }

    /**
     * The connecting variants also name a mode, but they return null here, as do all states that
     * are not connected.
     */
    fun connectedModeOf(state: SymetorConnectionState): SymetorConnectionMode? = when (state) {
        SymetorConnectionState.CONNECTED_SMART -> SymetorConnectionMode.SMART
        SymetorConnectionState.CONNECTED_GLOBAL -> SymetorConnectionMode.GLOBAL
        else -> null
    }

    /** Whether the status of [state] counts as in flight for [SymetorAvatarPresentation]. */
    fun isInFlight(state: SymetorConnectionState): Boolean =
        SymetorAvatarPresentation.isInFlight(statusOf(state))
}
