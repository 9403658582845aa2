/*
 * Outcome of validating a site entry: an accepted draft or one rejection reason.
 */
package io.symetor.android.ui.shortcuts

sealed interface SymetorSiteValidation {
    data class Valid(val draft: SymetorSiteShortcutDraft) : SymetorSiteValidation
    data class Invalid(val reason: SymetorSiteUrlProblem) : SymetorSiteValidation
}
