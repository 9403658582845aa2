/*
 * Reports whether accepting a profile wrote a new stored record or kept the identical one, with
 * the candidate's generation.
 */
package io.symetor.android.product.profile

sealed interface SymetorProfileReplacement {
    val generation: Long

    data class Replaced(override val generation: Long) : SymetorProfileReplacement
    data class Unchanged(override val generation: Long) : SymetorProfileReplacement
}
