/*
 * Keeps the shortcut list in memory in step with the persistence store, and drives icon loading
 * for each site. Edits go through SymetorSiteShortcutRules for validation and list changes.
 * `persist` then replaces `sites` and saves the whole list. Icon work goes through the optional
 * resolver: a cached read first, then acquisition. Each resolver callback is re-run through
 * `dispatch`, which posts to the main looper by default, and is dropped if its site was removed or
 * moved to another origin meanwhile. The icon bytes, the in-flight reads and the per-site states
 * live in plain mutable collections with no locking, so they rely on that dispatch for ordering.
 */
package io.symetor.android.ui.shortcuts

import android.os.Handler
import android.os.Looper

class SymetorShortcutsController(
    private val store: SymetorSiteShortcutPersistence,
    private val fallbackLabel: String,
    private val resolver: SymetorSiteIconResolver? = null,
    private val dispatch: (() -> Unit) -> Unit = { block -> MAIN.post { block() } },
) {
    // Loaded once at construction; only `persist` replaces it afterwards.
    var sites: List<SymetorSiteShortcut> = store.load()
        private set

    var siteIconEvidence: SymetorSiteIconEvidence = SymetorSiteIconEvidence.IDLE
        private set

    // Keyed by icon key, so several sites can share one entry; `reading` and `iconStates` are
    // keyed by site id instead.
    private val resolved = mutableMapOf<String, ByteArray>()
    // Site ids with a cached read still pending; a second `ensureIcon` for the same site will not
    // start another read.
    private val reading = mutableSetOf<String>()
    // Explicit per-site states; `iconState` computes a default when a site has no entry here.
    private val iconStates = mutableMapOf<String, SymetorSiteIconState>()
    var onIconsChanged: (() -> Unit)? = null

    val canAdd: Boolean get() = !SymetorSiteShortcutRules.isLimitReached(sites)

    fun iconBytes(iconKey: String): ByteArray? = resolved[iconKey]

    // Example: a CACHE site with no override and no bytes in `resolved` reports LOADING, while a
    // site that is not built in and not CACHE reports FALLBACK.
    fun iconState(site: SymetorSiteShortcut): SymetorSiteIconState = iconStates[site.id] ?: when {
        site.builtIn && SymetorBrandIcons.hasBundled(site.iconKey) -> SymetorSiteIconState.BUILTIN
        site.iconKind == SymetorSiteIconKind.CACHE && resolved.containsKey(site.iconKey) ->
            SymetorSiteIconState.REAL_ICON
        site.iconKind == SymetorSiteIconKind.CACHE -> SymetorSiteIconState.LOADING
        else -> SymetorSiteIconState.FALLBACK
    }

    /** Reads cached icons where possible and acquires the rest. */
    fun refreshIcons() {
        sites.forEach { ensureIcon(it) }
    }

    private fun ensureIcon(site: SymetorSiteShortcut) {
        // With no resolver, nothing is recorded and `iconState` keeps returning its computed
        // default.
        val currentResolver = resolver ?: return
        if (site.builtIn && SymetorBrandIcons.hasBundled(site.iconKey)) {
            iconStates[site.id] = SymetorSiteIconState.BUILTIN
            return
        }
        // Non-cache kinds, and keys the policy does not accept as site icon keys, skip the cache
        // and go straight to acquisition.
        if (site.iconKind != SymetorSiteIconKind.CACHE || !SymetorSiteIconPolicy.isSiteIconKey(site.iconKey)) {
            acquire(site)
            return
        }
        if (resolved.containsKey(site.iconKey)) {
            iconStates[site.id] = SymetorSiteIconState.REAL_ICON
            return
        }
        iconStates[site.id] = SymetorSiteIconState.LOADING
        // LOADING is still recorded, but only the first caller starts the read.
        if (!reading.add(site.id)) return

        val id = site.id
        val origin = site.origin
        currentResolver.readCached(site.url) { entry ->
            dispatch {
                reading.remove(id)
                // Results that arrive after the site was removed or re-pointed to another origin
                // are ignored, using the id and origin captured before the call.
                val current = sites.firstOrNull { it.id == id } ?: return@dispatch
                if (current.origin != origin) return@dispatch
                if (entry != null) {
                    resolved[entry.iconKey] = entry.bytes
                    iconStates[id] = SymetorSiteIconState.REAL_ICON
                    siteIconEvidence = applyEvidence(
                        SymetorSiteIconState.REAL_ICON, current.origin, "NONE", "PASS",
                    )
                    onIconsChanged?.invoke()
                } else {
                    // On a cache miss, acquisition runs with the site as it is now.
                    acquire(current)
                }
            }
        }
    }

    /**
     * Starts icon acquisition for a site. LOADING is published immediately.
     */
    private fun acquire(site: SymetorSiteShortcut) {
        val currentResolver = resolver ?: return
        val id = site.id
        val origin = site.origin
        // The loading state and PENDING evidence are published and listeners notified before the
        // resolver call, so the UI shows loading at once.
        iconStates[id] = SymetorSiteIconState.LOADING
        siteIconEvidence = applyEvidence(
            SymetorSiteIconState.LOADING, origin, "NONE", SymetorSiteIconEvidence.PENDING,
        )
        onIconsChanged?.invoke()

        currentResolver.acquire(site.url) { outcome ->
            dispatch {
                // Same staleness check as the cached read.
                val current = sites.firstOrNull { it.id == id } ?: return@dispatch
                if (current.origin != origin) return@dispatch
                when (outcome) {
                    is SymetorSiteIconOutcome.Success -> {
                        resolved[outcome.entry.iconKey] = outcome.entry.bytes
                        // Stores the new key with the CACHE kind in both the list and the store,
                        // so a later `ensureIcon` takes the cached path.
                        persist(
                            SymetorSiteShortcutRules.updateIcon(
                                sites, id, outcome.entry.iconKey, SymetorSiteIconKind.CACHE,
                            ),
                        )
                        iconStates[id] = SymetorSiteIconState.REAL_ICON
                    }
                    is SymetorSiteIconOutcome.Failure -> {
                        iconStates[id] = SymetorSiteIconState.FALLBACK
                    }
                }
                // Evidence combines the final state with the stage and result labels that the
                // policy derives from the outcome.
                siteIconEvidence = applyEvidence(
                    iconStates[id] ?: SymetorSiteIconState.FALLBACK,
                    origin,
                    SymetorSiteIconPolicy.stageLabel(outcome),
                    SymetorSiteIconPolicy.resultLabel(outcome),
                )
                onIconsChanged?.invoke()
            }
        }
    }

    private fun applyEvidence(
        state: SymetorSiteIconState,
        origin: String,
        stage: String,
        result: String,
    ): SymetorSiteIconEvidence {
        // BUILTIN and REAL_ICON share one label in the evidence.
        val label = when (state) {
            SymetorSiteIconState.BUILTIN,
            SymetorSiteIconState.REAL_ICON -> "REAL_ICON"
            SymetorSiteIconState.LOADING -> "LOADING"
            SymetorSiteIconState.FALLBACK -> "FALLBACK"
        }
        return SymetorSiteIconEvidence(
            state = label,
            origin = SymetorSiteIconPolicy.originLabel(origin),
            stage = stage,
            result = result,
        )
    }

    fun add(name: String, url: String): SymetorShortcutEditResult {
        // Checks run in a fixed order: limit, then validation, then duplicate origin, then the
        // rules' own add.
        if (!canAdd) return SymetorShortcutEditResult.LimitReached
        val draft = when (val validation = SymetorSiteShortcutRules.validate(name, url, fallbackLabel)) {
            is SymetorSiteValidation.Invalid -> return SymetorShortcutEditResult.Rejected(validation.reason)
            is SymetorSiteValidation.Valid -> validation.draft
        }
        if (SymetorSiteShortcutRules.hasDuplicateOrigin(sites, draft.url)) {
            return SymetorShortcutEditResult.Duplicate
        }

        val next = SymetorSiteShortcutRules.add(sites, draft)
        // The rules may refuse the add once the limit is reached.
        if (next.size != sites.size + 1) return SymetorShortcutEditResult.LimitReached
        // The new site is taken to be the last element of the list that the rules return.
        val added = next.last()
        persist(next)
        // Icon work starts after `persist`, so the acquisition callback can find the site in
        // `sites`.
        startIconWork(added)
        return SymetorShortcutEditResult.Saved
    }

    fun edit(id: String, name: String, url: String): SymetorShortcutEditResult {
        val current = sites.firstOrNull { it.id == id }
            ?: return SymetorShortcutEditResult.NotFound
        val draft = when (val validation = SymetorSiteShortcutRules.validate(name, url, fallbackLabel)) {
            is SymetorSiteValidation.Invalid -> return SymetorShortcutEditResult.Rejected(validation.reason)
            is SymetorSiteValidation.Valid -> validation.draft
        }
        if (SymetorSiteShortcutRules.hasDuplicateOrigin(sites, draft.url, id)) {
            return SymetorShortcutEditResult.Duplicate
        }
        val originChanged = current.origin != draft.origin
        // A new origin keeps the edited fields but resets the icon to the FALLBACK kind.
        val updated = if (originChanged) {
            SymetorSiteShortcutRules.update(sites, id, draft).let {
                SymetorSiteShortcutRules.updateIcon(it, id, "", SymetorSiteIconKind.FALLBACK)
            }
        } else {
            // The same origin keeps the site's icon.
            SymetorSiteShortcutRules.update(
                sites, id, draft.copy(iconKey = current.iconKey, iconKind = current.iconKind, builtIn = current.builtIn),
            )
        }
        persist(updated)

        val changed = updated.firstOrNull { it.id == id }
        if (originChanged) {
            // The old icon no longer belongs to this site.
            releaseIfUnreferenced(current.iconKey)
            // Only an edit that changes the origin triggers new icon acquisition; the old key is
            // released first against the already-persisted list.
            if (changed != null) startIconWork(changed)
        } else if (changed != null && changed.builtIn && SymetorBrandIcons.hasBundled(changed.iconKey)) {
            // A same-origin edit re-asserts the BUILTIN override for sites with a bundled icon.
            iconStates[id] = SymetorSiteIconState.BUILTIN
        }
        return SymetorShortcutEditResult.Saved
    }

    fun remove(id: String): SymetorShortcutEditResult {
        val current = sites.firstOrNull { it.id == id }
            ?: return SymetorShortcutEditResult.NotFound
        val updated = SymetorSiteShortcutRules.remove(sites, id)
        persist(updated)
        // Drops the per-site state; a pending callback for this id then finds no site and returns.
        iconStates.remove(id)
        reading.remove(id)
        // Checks references against the list without the removed site.
        releaseIfUnreferenced(current.iconKey, updated)
        return SymetorShortcutEditResult.Saved
    }

    fun find(id: String): SymetorSiteShortcut? = sites.firstOrNull { it.id == id }

    private fun startIconWork(site: SymetorSiteShortcut) {
        if (site.builtIn && SymetorBrandIcons.hasBundled(site.iconKey)) {
            iconStates[site.id] = SymetorSiteIconState.BUILTIN
            return
        }
        acquire(site)
    }

    private fun releaseIfUnreferenced(iconKey: String, remaining: List<SymetorSiteShortcut> = sites) {
        // Keys the policy does not classify as site icon keys are never released.
        if (!SymetorSiteIconPolicy.isSiteIconKey(iconKey)) return
        // Example: if two sites share a CACHE key and one is removed, the other still references
        // the key, so the bytes stay.
        if (remaining.any { it.iconKey == iconKey && it.iconKind == SymetorSiteIconKind.CACHE }) return
        resolved.remove(iconKey)
        resolver?.release(iconKey)
    }

    private fun persist(next: List<SymetorSiteShortcut>) {
        // The in-memory list is replaced first, then the whole list is saved.
        sites = next
        store.save(next)
    }

    private companion object {
        /**
         * Lazy, so the Handler is only created when the default dispatch actually runs.
         */
        val MAIN by lazy { Handler(Looper.getMainLooper()) }
    }
}
