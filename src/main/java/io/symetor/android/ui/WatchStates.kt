/*
 * Suspends while collecting runtime states into a StateChangeCollector for the model until
 * cancelled.
 */
package io.symetor.android.ui

import io.symetor.android.core.SymetorConnectionState
import kotlinx.coroutines.flow.StateFlow

internal suspend fun watchStates(states: StateFlow<SymetorConnectionState>, model: SymetorConnectionViewModel) {
    states.collect(StateChangeCollector(model))
}
