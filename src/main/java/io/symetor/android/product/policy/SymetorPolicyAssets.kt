package io.symetor.android.product.policy

/**
 * A single-method interface, so a lambda can serve as the asset source.
 */
fun interface SymetorPolicyAssets {
    /** Returns a packaged asset by path relative to the policy asset root, or null when absent. */
    fun readBytes(path: String): ByteArray?
}
