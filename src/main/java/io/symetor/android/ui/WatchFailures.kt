/*
 * Suspends while collecting failures and hands each non-null failure code to the model until
 * cancelled.
 */
package io.symetor.android.ui

import io.symetor.android.core.SymetorFailure
import kotlinx.coroutines.flow.StateFlow

internal suspend fun watchFailures(failures: StateFlow<SymetorFailure?>, model: SymetorConnectionViewModel) {
    failures.collect(FailureCodeCollector(model))
}
