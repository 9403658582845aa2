/*
 * Maps brand keys to bundled drawable resource ids, and returns the generic globe drawable for any
 * key missing from the map. The URL lookup first derives a key through
 * SymetorSiteShortcutRules.brandKeyForUrl.
 */
package io.symetor.android.ui.shortcuts

import io.symetor.android.R

/**
 * Bundled brand artwork keyed by [SymetorSiteShortcutRules.brandKeyForUrl].
 * Unknown keys fall back to the generic globe icon.
 */
internal object SymetorBrandIcons {

  private val BRAND_KEYS = mapOf(
    "google" to R.drawable.ic_brand_google,
    "youtube" to R.drawable.ic_brand_youtube,
    "x" to R.drawable.ic_brand_x,
    "github" to R.drawable.ic_brand_github,
    "wikipedia" to R.drawable.ic_brand_wikipedia,
    "claude-code" to R.drawable.ic_brand_claude_code,
  )

  fun drawableFor(iconKey: String): Int = BRAND_KEYS[iconKey] ?: R.drawable.ic_brand_globe

  /**
   * A URL with no brand key, where the rules return null, also gets the globe drawable.
   */
  fun drawableForUrl(url: String): Int = drawableFor(SymetorSiteShortcutRules.brandKeyForUrl(url) ?: "")

  fun knownBrandKeys(): Set<String> = BRAND_KEYS.keys

  /**
   * Returns true only for keys that have their own artwork, not for the globe fallback.
   */
  fun hasBundled(iconKey: String): Boolean = iconKey in BRAND_KEYS
}
