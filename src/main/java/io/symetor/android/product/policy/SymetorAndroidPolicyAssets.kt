package io.symetor.android.product.policy

import android.content.res.AssetManager

/**
 * Reads packaged policy assets from Android's asset directory. Paths are resolved beneath [root];
 * any failure to open or read an asset yields null.
 */
class SymetorAndroidPolicyAssets(
    private val assets: AssetManager,
    private val root: String = DEFAULT_ROOT,
) : SymetorPolicyAssets {
    /**
     * Open and read failures both become null, so callers cannot tell a missing asset from an
     * unreadable one.
     */
    override fun readBytes(path: String): ByteArray? =
        runCatching { assets.open("$root/$path").use { it.readBytes() } }.getOrNull()

    companion object {
        const val DEFAULT_ROOT = "symetor-network-policy"
    }
}
