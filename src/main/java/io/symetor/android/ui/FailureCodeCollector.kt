package io.symetor.android.ui

import io.symetor.android.core.SymetorFailure
import kotlinx.coroutines.flow.FlowCollector

/** Reports new core failure codes to the view model. */
internal class FailureCodeCollector(
    private val model: SymetorConnectionViewModel
) : FlowCollector<SymetorFailure?> {
    /**
     * Null values and failures without a code report nothing; an earlier code is not cleared.
     */
    override suspend fun emit(value: SymetorFailure?) {
        value?.code?.let(model::onCoreFailureCode)
    }
}
