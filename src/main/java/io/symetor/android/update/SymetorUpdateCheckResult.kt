/*
 * Outcome of one update check: a newer manifest, the current version name when not newer, or a
 * failure category with the detail that was logged.
 */
package io.symetor.android.update

sealed interface SymetorUpdateCheckResult {
    data class UpdateAvailable(val manifest: SymetorUpdateManifest) : SymetorUpdateCheckResult
    data class UpToDate(val currentVersionName: String) : SymetorUpdateCheckResult
    data class Failed(val failure: SymetorUpdateFailure, val detail: String = "") : SymetorUpdateCheckResult
}
