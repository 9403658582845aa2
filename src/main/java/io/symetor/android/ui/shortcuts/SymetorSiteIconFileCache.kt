package io.symetor.android.ui.shortcuts

import android.content.Context
import java.io.File

/**
 * File-backed store of fetched site icons, one file per origin, named by the 32-hex part of
 * [SymetorSiteIconPolicy.keyForOrigin]. Writes go through a temporary file and a rename, bodies
 * over [SymetorSiteIconLimits.MAX_ICON_BYTES] are refused, and the oldest files beyond
 * [SymetorSiteIconLimits.MAX_CACHED_ICONS] are evicted. Every failure yields null.
 */
class SymetorSiteIconFileCache(private val directory: File) {

    /** One cached icon: its key and its bytes. */
    data class Entry(val iconKey: String, val bytes: ByteArray) {
        override fun equals(other: Any?): Boolean =
            other is Entry && iconKey == other.iconKey && bytes.contentEquals(other.bytes)

        /**
         * Hashes array contents, not identity, so it agrees with equals.
         */
        override fun hashCode(): Int = iconKey.hashCode() * 31 + bytes.contentHashCode()
    }

    fun read(iconKey: String): Entry? {
        if (!SymetorSiteIconPolicy.isSiteIconKey(iconKey)) return null
        return runCatching {
            val file = fileFor(iconKey)
            if (!file.isFile) return null
            val bytes = file.readBytes()
            if (bytes.isEmpty() || bytes.size > SymetorSiteIconLimits.MAX_ICON_BYTES) null else Entry(iconKey, bytes)
        }.getOrNull()
    }

    fun write(origin: String, iconUrl: String, contentType: String, body: ByteArray): Entry? {
        if (body.isEmpty() || body.size > SymetorSiteIconLimits.MAX_ICON_BYTES) return null
        val iconKey = SymetorSiteIconPolicy.keyForOrigin(origin)
        return runCatching {
            if (!directory.isDirectory && !directory.mkdirs()) return null
            val target = fileFor(iconKey)
            val temp = File(directory, target.name + TEMP_SUFFIX)
            try {
                temp.writeBytes(body)
                if (!temp.renameTo(target)) return null
            } finally {
                temp.delete()
            }
            evictOldest(keep = target)
            Entry(iconKey, body.copyOf())
        }.getOrNull()
    }

    fun release(iconKey: String) {
        if (!SymetorSiteIconPolicy.isSiteIconKey(iconKey)) return
        runCatching { fileFor(iconKey).delete() }
    }

    private fun evictOldest(keep: File) {
        val files = directory.listFiles { file -> file.isFile && file.name.matches(FILE_NAME) }.orEmpty()
        val excess = files.size - SymetorSiteIconLimits.MAX_CACHED_ICONS
        if (excess <= 0) return
        files.filter { it != keep }
            .sortedBy { it.lastModified() }
            .take(excess)
            .forEach { it.delete() }
    }

    private fun fileFor(iconKey: String): File =
        File(directory, iconKey.removePrefix(SymetorSiteIconLimits.KEY_PREFIX))

    companion object {
        private const val TEMP_SUFFIX = ".tmp"
        private val FILE_NAME = Regex("^[0-9a-f]{32}$")

        fun directoryFor(context: Context): File = File(context.applicationContext.cacheDir, "symetor-site-icons")
    }
}
