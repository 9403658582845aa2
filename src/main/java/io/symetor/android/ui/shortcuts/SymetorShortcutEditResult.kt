/*
 * Outcomes of a shortcut edit. Only Rejected carries data: the SymetorSiteUrlProblem that caused
 * the rejection.
 */
package io.symetor.android.ui.shortcuts

sealed interface SymetorShortcutEditResult {
  data object Saved : SymetorShortcutEditResult
  data class Rejected(val reason: SymetorSiteUrlProblem) : SymetorShortcutEditResult
  data object Duplicate : SymetorShortcutEditResult
  data object NotFound : SymetorShortcutEditResult
  data object LimitReached : SymetorShortcutEditResult
}
