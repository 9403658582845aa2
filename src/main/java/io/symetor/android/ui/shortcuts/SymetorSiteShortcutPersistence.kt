/*
 * Storage contract in which load returns, and save takes, the whole shortcut list at once.
 */
package io.symetor.android.ui.shortcuts

interface SymetorSiteShortcutPersistence {
    fun load(): List<SymetorSiteShortcut>
    fun save(sites: List<SymetorSiteShortcut>)
}
