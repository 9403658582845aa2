/*
 * Immutable value holder for a site shortcut's label, URL, origin, icon and built-in flag.
 */
package io.symetor.android.ui.shortcuts

data class SymetorSiteShortcutDraft(
    val label: String,
    val url: String,
    val origin: String,
    val iconKey: String,
    val iconKind: SymetorSiteIconKind,
    val builtIn: Boolean
)
