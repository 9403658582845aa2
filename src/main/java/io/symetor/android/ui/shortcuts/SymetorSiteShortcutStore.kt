/*
 * Stores the site shortcut list as one encoded string under a single shared-preferences key. Reads
 * go through readRaw and a codec decode with allowEmpty set, so a stored empty list counts as a
 * real answer and only a null decode means nothing usable is stored. load seeds and saves the
 * built-in list in that null case, while collectionState reports the same distinction without
 * writing anything.
 */
package io.symetor.android.ui.shortcuts

import android.content.Context
import androidx.core.content.edit
import io.symetor.android.product.SymetorSafeLog

/** Persists the site shortcut list in shared preferences. */
class SymetorSiteShortcutStore(context: Context) : SymetorSiteShortcutPersistence {

    /**
     * Taking the application context keeps the store from holding on to an activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun collectionState(): SymetorSiteShortcutCollectionState {
        // A null decode, including when readRaw fails or the key is absent, is UNINITIALIZED and
        // stays separate from a stored empty list.
        val restored = SymetorSiteShortcutCodec.decode(readRaw(), allowEmpty = true)
            ?: return SymetorSiteShortcutCollectionState.UNINITIALIZED
        return if (restored.isEmpty()) {
            SymetorSiteShortcutCollectionState.INITIALIZED_EMPTY
        } else {
            SymetorSiteShortcutCollectionState.INITIALIZED_NONEMPTY
        }
    }

    override fun load(): List<SymetorSiteShortcut> {
        SymetorSiteShortcutCodec.decode(readRaw(), allowEmpty = true)?.let { return it }

        // Nothing usable is stored yet: seed and persist the built-in shortcuts.
        val defaults = SymetorSiteShortcutRules.builtInShortcuts()
        // save logs and swallows write failures, so the defaults are still returned even when not
        // persisted, and the next load seeds them again.
        save(defaults)
        return defaults
    }

    override fun save(sites: List<SymetorSiteShortcut>) {
        runCatching {
            prefs.edit {
                putString(KEY_SITES, SymetorSiteShortcutCodec.encode(sites))
            }
        }.onFailure { SymetorSafeLog.failure(TAG, "site_shortcut_save", it) }
    }

    private fun readRaw(): String? {
        return runCatching {
            prefs.getString(KEY_SITES, null)
        }.getOrNull()
    }

    private companion object {
        const val TAG = "SymetorUiShortcuts"
        const val PREFERENCES_NAME = "symetor.ui.shortcuts"
        const val KEY_SITES = "symetor.site.shortcuts.v1"
    }
}
