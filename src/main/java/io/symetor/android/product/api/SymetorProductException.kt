/*
 * Carries a product-layer failure with its error code, stage label, optional HTTP status and
 * detail strings. The code name and the stage are exposed through SymetorFailureDescriptor.
 */
package io.symetor.android.product.api

import io.symetor.android.core.SymetorFailureDescriptor

class SymetorProductException(
    val code: SymetorProductError,
    message: String,
    val stage: String,
    val httpStatus: Int = 0,
    cause: Throwable? = null,
    val reason: String? = null,
    val replacementReason: String? = null,
    val deviceState: String? = null,
) : Exception(message, cause), SymetorFailureDescriptor {
    override val failureCode: String
        get() = code.name
    override val failureStage: String
        get() = stage
    /**
     * The message, cause and reason fields are left out. The status prints as 0 when none was
     * passed.
     */
    fun describe(): String = "stage=$stage status=$httpStatus code=$code"
}
