package io.symetor.android.product

import io.symetor.android.product.api.SymetorSessionMaterial

/**
 * Pairs a loaded session with the generation published when it was read.
 */
data class SymetorSessionLease(
    val session: SymetorSessionMaterial,
    val generation: Long
)
