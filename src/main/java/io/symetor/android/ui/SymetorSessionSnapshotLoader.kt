package io.symetor.android.ui

import io.symetor.android.product.SymetorSafeLog
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.api.SymetorProductSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the product snapshot on the IO dispatcher; failures are logged and mapped to a fallback snapshot. */
class SymetorSessionSnapshotLoader(
    private val reader: SymetorProductSnapshotReader,
) {
    suspend fun load(): SymetorSessionSnapshot =
        try {
            // Only reader.read() runs on the IO dispatcher; from() runs on the caller's context.
            SymetorSessionSnapshot.from(withContext(Dispatchers.IO) { reader.read() })
        } catch (e: SymetorProductException) {
            SymetorSafeLog.failure(TAG, "ui_product_snapshot", e)
            // A product failure keeps its code name as failureCode.
            SymetorSessionSnapshot(
                failureCode = e.code.name,
            )
        } catch (e: Throwable) {
            SymetorSafeLog.failure(TAG, "ui_product_snapshot", e)
            // Any other failure still yields a snapshot, but with no failureCode.
            SymetorSessionSnapshot()
        }

    private companion object {
        const val TAG = "SymetorUiSession"
    }
}
