/*
 * Result of a session restore: an outcome plus a snapshot and a failure, both null unless
 * supplied.
 */
package io.symetor.android.product

import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.api.SymetorProductSnapshot

data class SymetorSessionRestore(
    val outcome: SymetorSessionOutcome,
    val snapshot: SymetorProductSnapshot? = null,
    val failure: SymetorProductException? = null
)
