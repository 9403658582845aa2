/*
 * Contract of three Long-based generation queries; implementations decide how waiting and
 * supersession work.
 */
package io.symetor.android.product.api

interface SymetorSessionRotation {
    fun currentGeneration(): Long
    fun awaitStableGeneration(): Long
    fun isSuperseded(generationUsed: Long): Boolean
}
