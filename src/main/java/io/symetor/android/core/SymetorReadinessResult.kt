/*
 * Outcome of a readiness check: ready, or failed with a code, always at the data-plane readiness
 * stage by default.
 */
package io.symetor.android.core

data class SymetorReadinessResult(
    val ready: Boolean,
    val code: String? = null,
    val stage: String = "data_plane_readiness",
) {
    companion object {
        val READY = SymetorReadinessResult(ready = true)
        fun failed(code: String) = SymetorReadinessResult(ready = false, code = code)
    }

}
