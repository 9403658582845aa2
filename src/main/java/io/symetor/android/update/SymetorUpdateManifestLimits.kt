/*
 * Holds the expected schema number, platform tag and the length and count caps used to validate an
 * update manifest.
 */
package io.symetor.android.update

internal object SymetorUpdateManifestLimits {
    const val SCHEMA_VERSION = 1
    const val PLATFORM = "android"
    const val MAX_VERSION_NAME_CHARS = 64
    const val MAX_PUBLISHED_AT_CHARS = 32
    const val MAX_APK_URL_CHARS = 2048
    const val MAX_RELEASE_NOTES = 20
    const val MAX_RELEASE_NOTE_CHARS = 500
    const val MAX_RESPONSE_BYTES = 64 * 1024
}
