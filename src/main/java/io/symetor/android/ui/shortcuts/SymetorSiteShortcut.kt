package io.symetor.android.ui.shortcuts

/**
 * Every field is persisted by SymetorSiteShortcutCodec, with iconKey stored under the key "icon".
 */
data class SymetorSiteShortcut(
    val id: String,
    val label: String,
    val url: String,
    val origin: String,
    val iconKey: String,
    val iconKind: SymetorSiteIconKind,
    val builtIn: Boolean,
    val order: Int,
)
