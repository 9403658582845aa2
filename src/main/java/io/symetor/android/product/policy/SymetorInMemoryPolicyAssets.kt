/*
 * Serves policy asset bytes from a map keyed by path, so readBytes returns null for any path never
 * put or since removed; the map passed in is used directly, not copied.
 */
package io.symetor.android.product.policy

/** Policy assets held in memory, keyed by path. */
class SymetorInMemoryPolicyAssets(private val files: MutableMap<String, ByteArray> = mutableMapOf()) : SymetorPolicyAssets {
    override fun readBytes(path: String): ByteArray? = files[path]

    fun put(path: String, content: String) {
        // String content is stored as its UTF-8 bytes.
        files[path] = content.toByteArray(Charsets.UTF_8)
    }

    fun put(path: String, content: ByteArray) {
        files[path] = content
    }

    fun remove(path: String) {
        files.remove(path)
    }
}
