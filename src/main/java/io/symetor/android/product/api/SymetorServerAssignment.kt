/*
 * Pairs an assignment identifier with server references whose list order is kept.
 */
package io.symetor.android.product.api

data class SymetorServerAssignment(
    val assignmentId: String,
    val orderedServerReferences: List<String>
)
