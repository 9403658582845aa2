package io.symetor.android.ui

import io.symetor.android.product.api.SymetorProductSnapshot

/**
 * Reads the current product snapshot.
 */
interface SymetorProductSnapshotReader {
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun read(): SymetorProductSnapshot
}
