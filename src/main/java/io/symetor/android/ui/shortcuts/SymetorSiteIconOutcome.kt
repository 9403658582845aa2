/*
 * Holds either a cache entry on success, or the failing stage and reason.
 */
package io.symetor.android.ui.shortcuts

sealed interface SymetorSiteIconOutcome {
    data class Success(val entry: SymetorSiteIconFileCache.Entry) : SymetorSiteIconOutcome
    data class Failure(val stage: SymetorSiteIconStage, val reason: SymetorSiteIconFailure) : SymetorSiteIconOutcome
}
