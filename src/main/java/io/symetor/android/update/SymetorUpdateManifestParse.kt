/*
 * Tells apart a validated manifest, text that is not a JSON object, and an object that fails
 * validation.
 */
package io.symetor.android.update

internal sealed interface SymetorUpdateManifestParse {
    data class Accepted(val manifest: SymetorUpdateManifest) : SymetorUpdateManifestParse

    data object InvalidJson : SymetorUpdateManifestParse

    data object InvalidManifest : SymetorUpdateManifestParse
}
