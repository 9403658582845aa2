/*
 * Reasons a site URL is rejected, carried by SymetorSiteValidation.Invalid.
 */
package io.symetor.android.ui.shortcuts

enum class SymetorSiteUrlProblem {
    REQUIRED,
    MALFORMED,
    SCHEME,
    CREDENTIALS,
    TOO_LONG,
}
