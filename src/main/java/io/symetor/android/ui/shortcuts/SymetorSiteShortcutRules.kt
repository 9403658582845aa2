package io.symetor.android.ui.shortcuts

import java.net.URI
import kotlin.random.Random

/**
 * Pure, platform-agnostic domain logic for website shortcuts.
 *
 * Has no Android / WebView / file dependencies so URL normalization & validation
 * is unit-testable on the JVM. Only `http`/`https` URLs are accepted.
 *
 * ### Origin scheme
 *  - `normalizedUrl` keeps the lowercased scheme AND host plus the port, path and
 *    query (fragment dropped). Userinfo is rejected outright.
 *  - `origin` is scheme + host + port (no path/query).
 *
 * Display names keep the ORIGINAL user-typed case and are NOT folded.
 */
object SymetorSiteShortcutRules {

    /** Maximum number of shortcuts a single profile may hold. */
    const val MAX_COUNT = 32

    /** Maximum trimmed display-name length (characters). */
    const val NAME_MAX_LENGTH = 60

    /** Maximum accepted URL length (characters), checked before normalization. */
    const val URL_MAX_LENGTH = 2048

    /**
     * The hardcoded first-launch seeds.
     * Brand key is carried by seed data, NOT derived from the URL at runtime.
     */
    val OFFICIAL_SEEDS: List<Seed> = listOf(
        Seed("google", "Google", "https://www.google.com/"),
        Seed("youtube", "YouTube", "https://www.youtube.com/"),
        Seed("x", "X", "https://x.com/"),
        Seed("github", "GitHub", "https://github.com/"),
        Seed("wikipedia", "Wikipedia", "https://www.wikipedia.org/"),
        Seed(null, "ChatGPT", "https://chatgpt.com/"),
        Seed("claude-code", "Claude Code", "https://claude.ai/code"),
    )

    data class Seed(val brandKey: String?, val label: String, val url: String)

    // A colon followed by a digit starts a port ("example.com:8443"), not a scheme.
    private val SCHEME_PATTERN = Regex("^[a-z][a-z0-9+.\\-]*:(?!\\d)", RegexOption.IGNORE_CASE)

    /**
     * Hostname → built-in brand key, or null when the host matches no known brand
     * or cannot be parsed.
     */
    fun brandKeyForUrl(url: String): String? {
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull() ?: return null
        return when {
            host.contains("google") -> "google"
            host.contains("youtube") -> "youtube"
            // The x brand needs an exact host or a subdomain match, because a bare "x" substring
            // would match almost any host.
            host == "x.com" || host.endsWith(".x.com") -> "x"
            host.contains("github") -> "github"
            host.contains("wikipedia") -> "wikipedia"
            else -> null
        }
    }

    // ---- Normalization ----

    /** scheme://host[:port] of an already-normalized URL, or "" if unparseable. */
    fun originOf(url: String): String = runCatching {
        val uri = URI(url)
        val scheme = uri.scheme ?: return@runCatching ""
        val host = uri.host?.lowercase() ?: return@runCatching ""
        if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
    }.getOrDefault("")

    /**
     * Fallback label derived from a host, with a leading `www.` stripped; falls
     * back to [fallbackLabel] when no host can be derived.
     */
    fun labelFromUrl(url: String, fallbackLabel: String): String {
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull().orEmpty().removePrefix("www.")
        return host.takeIf { it.isNotEmpty() }?.take(NAME_MAX_LENGTH) ?: fallbackLabel
    }

    /**
     * Display name: trim + collapse internal whitespace, NO case folding. Blank
     * input falls back to a host-derived label.
     */
    fun normalizeName(raw: String, url: String, fallbackLabel: String): String {
        // Runs of tabs, newlines and spaces all become a single space before trimming.
        val collapsed = raw.replace(Regex("\\s+"), " ").trim()
        return if (collapsed.isEmpty()) labelFromUrl(url, fallbackLabel)
        else collapsed.take(NAME_MAX_LENGTH)
    }

    /**
     * Normalize a user/imported URL. Returns the canonical stored
     * `normalizedUrl` or why it is unusable.
     *
     * Steps: trim → length guard → prepend `https://` when no scheme is present →
     * parse → require scheme ∈ {http,https} → reject userinfo → lowercase scheme &
     * host, keep port, drop fragment, keep path (default `/`) and query verbatim.
     */
    fun normalizeUrl(raw: String): Pair<String?, SymetorSiteUrlProblem?> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null to SymetorSiteUrlProblem.REQUIRED
        if (trimmed.length > URL_MAX_LENGTH) return null to SymetorSiteUrlProblem.TOO_LONG
        // Backslashes never appear in a valid URL.
        if ('\\' in trimmed) return null to SymetorSiteUrlProblem.MALFORMED

        val candidate = if (SCHEME_PATTERN.containsMatchIn(trimmed)) trimmed else "https://$trimmed"
        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null to SymetorSiteUrlProblem.MALFORMED

        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null to SymetorSiteUrlProblem.SCHEME

        // java.net.URI leaves host null when the authority does not parse as a server name, so
        // such input is rejected here.
        val host = uri.host ?: return null to SymetorSiteUrlProblem.MALFORMED
        if (host.isEmpty()) return null to SymetorSiteUrlProblem.MALFORMED

        if (!uri.userInfo.isNullOrEmpty()) return null to SymetorSiteUrlProblem.CREDENTIALS

        val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        // java.net.URI reports an absent port as -1. Only an explicit port is kept in the output.
        val port = if (uri.port != -1) ":${uri.port}" else ""
        val normalized = "$scheme://${host.lowercase()}$port$path$query"
        return normalized to null
    }

    /** Validate name + URL together, returning a draft ready to persist or the first problem. */
    fun validate(name: String, url: String, fallbackLabel: String): SymetorSiteValidation {
        val (normalizedUrl, urlProblem) = normalizeUrl(url)
        // normalizeUrl always sets a problem when it returns no URL, so the MALFORMED fallback
        // exists only to satisfy the types.
        if (normalizedUrl == null) return SymetorSiteValidation.Invalid(urlProblem ?: SymetorSiteUrlProblem.MALFORMED)
        val brand = brandKeyForUrl(normalizedUrl)
        val draft = SymetorSiteShortcutDraft(
            label = normalizeName(name, normalizedUrl, fallbackLabel),
            url = normalizedUrl,
            origin = originOf(normalizedUrl),
            // Known brands get a builtin icon; everything else starts with the
            // generated fallback.
            iconKey = brand.orEmpty(),
            iconKind = if (brand != null) SymetorSiteIconKind.BUILTIN else SymetorSiteIconKind.FALLBACK,
            builtIn = brand != null,
        )
        return SymetorSiteValidation.Valid(draft)
    }

    /** True when another shortcut (other than [exceptId]) already has the same scheme+host+port origin. */
    fun hasDuplicateOrigin(sites: List<SymetorSiteShortcut>, url: String, exceptId: String? = null): Boolean {
        val candidate = originOf(url)
        // A URL with no derivable origin never counts as a duplicate.
        if (candidate.isEmpty()) return false
        // Passing the edited shortcut's id as exceptId stops it from matching its own origin. With
        // the default null, every site is compared.
        return sites.any { it.id != exceptId && originOf(it.url) == candidate }
    }

    // ---- List logic (pure) ----

    fun isLimitReached(sites: List<SymetorSiteShortcut>): Boolean = sites.size >= MAX_COUNT

    /** Seed list materialized into shortcut models (stable `web-*` ids). */
    fun builtInShortcuts(): List<SymetorSiteShortcut> = OFFICIAL_SEEDS.mapIndexed { index, seed ->
        val brandKey = seed.brandKey
        // The web-N ids come from list position, so reordering or inserting seeds changes the ids
        // of the later ones.
        val origin = originOf(seed.url)
        SymetorSiteShortcut(
            id = "web-$index",
            label = seed.label,
            url = seed.url,
            origin = origin,
            // Seeds without a brand key use the origin's cache key.
            iconKey = brandKey ?: SymetorSiteIconPolicy.keyForOrigin(origin),
            iconKind = if (brandKey != null) SymetorSiteIconKind.BUILTIN else SymetorSiteIconKind.CACHE,
            builtIn = true,
            order = index,
        )
    }

    fun newId(random: Random = Random.Default, now: Long = System.currentTimeMillis()): String {
        // The timestamp is base 36 and the nonce is six lowercase letters (26^6 = 308,915,776
        // combinations). For example, now = 1000 gives "site-rs-" followed by the nonce.
        val nonce = (1..6).map { ('a' + random.nextInt(26)) }.joinToString("")
        return "site-${now.toString(36)}-$nonce"
    }

    fun add(
        sites: List<SymetorSiteShortcut>,
        draft: SymetorSiteShortcutDraft,
        id: String = newId(),
    ): List<SymetorSiteShortcut> {
        // At the limit the same list comes back unchanged with no signal, so callers must check
        // isLimitReached themselves to report it.
        if (isLimitReached(sites)) return sites
        // The next order is one past the highest existing order, and 0 for an empty list. Orders
        // 0, 2, 5 give 6, so gaps left by remove are never refilled.
        val nextOrder = sites.fold(0) { acc, site -> maxOf(acc, site.order + 1) }
        val shortcut = SymetorSiteShortcut(
            id = id,
            label = draft.label,
            url = draft.url,
            origin = draft.origin,
            iconKey = draft.iconKey,
            iconKind = draft.iconKind,
            builtIn = draft.builtIn,
            order = nextOrder,
        )
        return sites + shortcut
    }

    /**
     * An unknown id leaves every element unchanged. The id and order of the matched shortcut are
     * kept.
     */
    fun update(
        sites: List<SymetorSiteShortcut>,
        id: String,
        draft: SymetorSiteShortcutDraft,
    ): List<SymetorSiteShortcut> = sites.map { site ->
        if (site.id != id) site
        else site.copy(
            label = draft.label,
            url = draft.url,
            origin = draft.origin,
            iconKey = draft.iconKey,
            iconKind = draft.iconKind,
            builtIn = draft.builtIn,
        )
    }

    /**
     * Updates only the icon metadata of the shortcut with [id], leaving
     * label/url/origin untouched.
     */
    fun updateIcon(
        sites: List<SymetorSiteShortcut>,
        id: String,
        iconKey: String,
        iconKind: SymetorSiteIconKind,
    ): List<SymetorSiteShortcut> = sites.map { site ->
        if (site.id == id) site.copy(iconKey = iconKey, iconKind = iconKind) else site
    }

    /** Non-empty cache icon keys referenced by any current shortcut. */
    fun referencedIconKeys(sites: List<SymetorSiteShortcut>): Set<String> = sites
        .filter { it.iconKind == SymetorSiteIconKind.CACHE && it.iconKey.isNotEmpty() }
        .map { it.iconKey }
        .toSet()

    fun remove(sites: List<SymetorSiteShortcut>, id: String): List<SymetorSiteShortcut> =
        sites.filter { it.id != id }

    /**
     * sortedBy is stable, so shortcuts with equal order keep their list order.
     */
    fun sorted(sites: List<SymetorSiteShortcut>): List<SymetorSiteShortcut> = sites.sortedBy { it.order }
}
