/*
 * Fetches a site's icon for a URL and caches it per origin, delivering the result through a
 * callback. `acquire` normalises the URL into an origin and a page URL, lets only one request per
 * origin run at a time, and queues the work on an executor. On that executor, `attempt` runs
 * `acquireOnce` at most twice. Each run checks the cache, fetches the page HTML to collect icon
 * links, adds `/favicon.ico` as the last choice, and tries the links in order. Every HTTP hop goes
 * through `fetch`, which checks the URL, the host and DNS again on each redirect.
 */
package io.symetor.android.ui.shortcuts

import android.security.NetworkSecurityPolicy
import io.symetor.android.product.SymetorSafeLog
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Цикл `PAGE_FETCH -> CANDIDATE_PARSE -> FORMAT -> DECODE -> CACHE_WRITE`
 * с диагностикой и одним повтором, если причина сбоя допускает повтор.
 *
 * Параллельные вызовы для одного origin под [inflight] подписываются на уже
 * идущий запрос, а не шлют свои.
 */
class SymetorSiteIconResolver(
    private val cache: SymetorSiteIconFileCache,
    private val dns: (host: String) -> SymetorSiteAddressClass = { host ->
        resolveAddressClass(host)
    },
    private val transport: SymetorSiteIconTransport = SymetorSiteIconHttpTransport(),
    private val decodable: (ByteArray) -> Boolean = {
        SymetorSiteIconDecoder.decode(it) != null
    },
    private val executor: Executor = defaultExecutor(),
    private val retryDelayMs: Long = SymetorSiteIconLimits.RETRY_DELAY_MS,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
) {
    // Guards `inflight`; every read and write of the map takes this lock.
    private val lock = Any()
    // Maps each origin that has a request running to the callbacks waiting on it. A key is present
    // only from the first `acquire` until its executor task finishes.
    private val inflight = LinkedHashMap<String, MutableList<(SymetorSiteIconOutcome) -> Unit>>()

    private data class SymetorSiteTarget(
        val scheme: String,
        val host: String,
        val origin: String,
        val pageUrl: String,
    )

    // These sealed results carry a failure as a value rather than an exception, so each caller can
    // return it as the outcome directly.
    private sealed interface Resolved {
        data class Target(val target: SymetorSiteTarget) : Resolved
        data class Blocked(val failure: SymetorSiteIconOutcome.Failure) : Resolved
    }

    private sealed interface HostGate {
        data object Allowed : HostGate
        data class Refused(val failure: SymetorSiteIconOutcome.Failure) : HostGate
    }

    private sealed interface Fetched {
        data class Ok(val url: String, val contentType: String, val body: ByteArray) : Fetched
        data class Failed(val failure: SymetorSiteIconOutcome.Failure) : Fetched
    }

    /**
     * Асинхронно отдаёт итог: [SymetorSiteIconOutcome.Success] или
     * [SymetorSiteIconOutcome.Failure]. Недопустимый адрес отклоняется сразу.
     */
    fun acquire(url: String, onResult: (SymetorSiteIconOutcome) -> Unit) {
        // URL checks run on the calling thread, so a rejected URL gets its callback on that thread
        // before `acquire` returns.
        val resolved = resolveTarget(url)
        if (resolved is Resolved.Blocked) {
            onResult(resolved.failure)
            return
        }
        val target = (resolved as Resolved.Target).target
        val origin = target.origin
        synchronized(lock) {
            // A later caller for the same origin joins the existing callback list and does not
            // start a second network cycle.
            val pending = inflight[origin]
            if (pending != null) {
                pending.add(onResult)
                return
            }
            inflight[origin] = mutableListOf(onResult)
        }
        // Сеть и чтение кэша идут на executor, вне вызывающего потока.
        executor.execute {
            val outcome = attempt(target)
            // The list is removed under the lock and the callbacks run after the lock is released.
            // A callback that calls `acquire` again for this origin therefore starts a new request
            // instead of joining the one that just ended. All waiters are called on the executor
            // thread.
            val waiters = synchronized(lock) { inflight.remove(origin) }.orEmpty()
            waiters.forEach { it(outcome) }
        }
    }

    /**
     * Отдаёт закэшированную иконку, не запуская сетевой цикл. Чтение файла
     * идёт на том же [executor], что и `acquire`.
     */
    fun readCached(url: String, onResult: (SymetorSiteIconFileCache.Entry?) -> Unit) {
        // An invalid or blocked URL yields `null` at once on the calling thread, without reaching
        // the executor.
        val target = (resolveTarget(url) as? Resolved.Target)?.target
        if (target == null) {
            onResult(null)
            return
        }
        val iconKey = SymetorSiteIconPolicy.keyForOrigin(target.origin)
        executor.execute { onResult(cache.read(iconKey)) }
    }

    /** Освобождает запись кэша по iconKey на [executor]. */
    fun release(iconKey: String) {
        executor.execute { cache.release(iconKey) }
    }

    private fun attempt(target: SymetorSiteTarget): SymetorSiteIconOutcome {
        var last: SymetorSiteIconOutcome.Failure =
            SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.PAGE_FETCH, SymetorSiteIconFailure.NETWORK_FAILED)
        repeat(SymetorSiteIconLimits.MAX_ATTEMPTS) { pass ->
            val outcome =
                runCatching { acquireOnce(target) }.getOrElse { error ->
                    // Любой неожиданный сбой под executor не должен оборвать
                    // цепочку waiters (тогда inflight-ключ навсегда залипнет).
                    SymetorSafeLog.failure(TAG, "site_icon_acquire", error)
                    SymetorSiteIconOutcome.Failure(
                        SymetorSiteIconStage.ICON_FETCH,
                        SymetorSiteIconFailure.NETWORK_FAILED,
                    )
                }
            when (outcome) {
                is SymetorSiteIconOutcome.Success -> return outcome
                is SymetorSiteIconOutcome.Failure -> {
                    last = outcome
                    // A reason that cannot be retried ends the loop at once, with no delay.
                    if (!SymetorSiteIconPolicy.isRetryable(outcome.reason)) return outcome
                    if (pass == 1) return outcome
                    // The delay happens only between the first and second pass. An exception
                    // thrown by the sleeper is ignored, and the retry still runs.
                    runCatching { sleeper(retryDelayMs) }
                }
            }
        }
        return last
    }

    private fun acquireOnce(target: SymetorSiteTarget): SymetorSiteIconOutcome {
        val iconKey = SymetorSiteIconPolicy.keyForOrigin(target.origin)
        // A cache hit returns before any DNS or network work; this is also checked again on the
        // retry pass.
        cache.read(iconKey)?.let { return SymetorSiteIconOutcome.Success(it) }

        // Plain HTTP is refused before any request when the platform policy does not allow
        // cleartext to this host.
        if (target.scheme == "http" && !cleartextPermitted(target.host)) {
            return SymetorSiteIconOutcome.Failure(
                SymetorSiteIconStage.ICON_FETCH,
                SymetorSiteIconFailure.CLEARTEXT_NOT_ALLOWED,
            )
        }

        var last: SymetorSiteIconOutcome.Failure =
            SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.PAGE_FETCH, SymetorSiteIconFailure.HTTP_STATUS)
        val candidates = mutableListOf<String>()

        // 1. HTML страницы -> кандидаты иконок.
        when (
            val page =
                fetch(
                    target.pageUrl,
                    accept = SymetorSiteIconLimits.HTML_ACCEPT,
                    byteLimit = SymetorSiteIconLimits.MAX_HTML_BYTES,
                    stage = SymetorSiteIconStage.PAGE_FETCH,
                )
        ) {
            is Fetched.Ok -> {
                val contentType = page.contentType.lowercase()
                // A missing content type is treated as HTML. A non-HTML page records a failure,
                // but the favicon fallback is still tried.
                if (contentType.contains("html") || contentType.isEmpty()) {
                    candidates +=
                        SymetorSiteIconPolicy.parseCandidates(page.body.toString(Charsets.UTF_8), page.url)
                } else {
                    last =
                        SymetorSiteIconOutcome.Failure(
                            SymetorSiteIconStage.CANDIDATE_PARSE,
                            SymetorSiteIconFailure.FORMAT_UNSUPPORTED,
                        )
                }
            }
            is Fetched.Failed -> last = page.failure
        }
        // The well-known favicon path is appended in every case, even after a failed page fetch,
        // so at least one candidate is always tried.
        candidates += "${target.origin}/favicon.ico"

        // 2. Пробуем кандидатов по порядку; первый декодируемый побеждает.
        for (candidate in candidates) {
            val payload =
                when (
                    val fetched =
                        fetch(
                            candidate,
                            accept = SymetorSiteIconLimits.ICON_ACCEPT,
                            byteLimit = SymetorSiteIconLimits.MAX_ICON_BYTES,
                            stage = SymetorSiteIconStage.ICON_FETCH,
                        )
                ) {
                    is Fetched.Failed -> {
                        last = fetched.failure
                        continue
                    }
                    is Fetched.Ok -> fetched
                }

            // Each rejection below records its failure in `last` and moves to the next candidate.
            // If every candidate fails, the failure from the last one tried becomes the result.
            val contentType = payload.contentType.lowercase()
            // SVG, текст и HTML отклоняются до любого декода.
            if (contentType.contains("svg") ||
                contentType.contains("text/") ||
                contentType.contains("html")
            ) {
                last =
                    SymetorSiteIconOutcome.Failure(
                        SymetorSiteIconStage.FORMAT,
                        SymetorSiteIconFailure.FORMAT_UNSUPPORTED,
                    )
                continue
            }

            // The image dimensions from `sniff` must fall within `MIN_DIMENSION` to
            // `MAX_DIMENSION` on both axes before the decoder is run.
            val sniffed = SymetorSiteIconPolicy.sniff(payload.body)
            if (sniffed == null ||
                sniffed.width < SymetorSiteIconLimits.MIN_DIMENSION ||
                sniffed.height < SymetorSiteIconLimits.MIN_DIMENSION ||
                sniffed.width > SymetorSiteIconLimits.MAX_DIMENSION ||
                sniffed.height > SymetorSiteIconLimits.MAX_DIMENSION
            ) {
                last =
                    SymetorSiteIconOutcome.Failure(
                        SymetorSiteIconStage.FORMAT,
                        SymetorSiteIconFailure.FORMAT_UNSUPPORTED,
                    )
                continue
            }

            // An exception thrown by the decoder counts the same as a failed decode.
            val decodeOk = runCatching { decodable(payload.body) }.getOrDefault(false)
            if (!decodeOk) {
                last =
                    SymetorSiteIconOutcome.Failure(
                        SymetorSiteIconStage.DECODE,
                        SymetorSiteIconFailure.DECODE_FAILED,
                    )
                continue
            }

            val entry =
                cache.write(
                    origin = target.origin,
                    iconUrl = payload.url,
                    contentType = sniffed.mimeType,
                    body = payload.body,
                )
            // A failed cache write ends the cycle with `CACHE_WRITE_FAILED`; no further candidates
            // are tried.
            return entry?.let { SymetorSiteIconOutcome.Success(it) }
                ?: SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.CACHE_WRITE, SymetorSiteIconFailure.CACHE_WRITE_FAILED)
        }
        return last
    }

    /**
     * Один HTTP-запрос локальным циклом редиректов (не более трёх): каждый шаг
     * прогоняется через тот же pre-flight (схема -> хост -> DNS -> блок
     * приватных диапазонов).
     */
    private fun fetch(
        url: String,
        accept: String,
        byteLimit: Int,
        stage: SymetorSiteIconStage,
    ): Fetched {
        var current = url
        // Four passes allow the first request plus three redirects. For example, A→301 B→302 C→301
        // D→200 succeeds on the fourth request. One more redirect from D exits the loop with
        // `HTTP_STATUS`.
        repeat(4) {
            // Each hop is normalised again, so a redirect to a non-HTTP scheme, a URL with user
            // info or a blocked host fails here.
            val target =
                when (val resolved = resolveTarget(current)) {
                    is Resolved.Blocked -> return Fetched.Failed(resolved.failure)
                    is Resolved.Target -> resolved.target
                }
            when (val gate = resolveHost(target.host)) {
                is HostGate.Refused -> return Fetched.Failed(gate.failure)
                HostGate.Allowed -> Unit
            }
            // The request uses the normalised `pageUrl`, so any fragment is dropped.
            when (val result = transport.get(target.pageUrl, accept, byteLimit)) {
                // An oversized body is reported at the `FORMAT` stage whichever stage was passed
                // in.
                SymetorSiteIconFetch.TooLarge ->
                    return Fetched.Failed(
                        SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.FORMAT, SymetorSiteIconFailure.FORMAT_UNSUPPORTED),
                    )
                SymetorSiteIconFetch.Network ->
                    return Fetched.Failed(
                        SymetorSiteIconOutcome.Failure(stage, SymetorSiteIconFailure.NETWORK_FAILED),
                    )
                SymetorSiteIconFetch.Timeout ->
                    return Fetched.Failed(
                        SymetorSiteIconOutcome.Failure(stage, SymetorSiteIconFailure.TIMEOUT),
                    )
                is SymetorSiteIconFetch.Ok -> {
                    if (result.status in 300..399) {
                        val location =
                            result.location
                                ?: return Fetched.Failed(
                                    SymetorSiteIconOutcome.Failure(stage, SymetorSiteIconFailure.HTTP_STATUS),
                                )
                        current =
                            runCatching { URL(URL(target.pageUrl), location).toString() }.getOrNull()
                                ?: return Fetched.Failed(
                                    SymetorSiteIconOutcome.Failure(stage, SymetorSiteIconFailure.HTTP_STATUS),
                                )
                        return@repeat
                    }
                    // Any status other than 200 that is not a redirect, 204 included, is a
                    // failure.
                    if (result.status != 200) {
                        return Fetched.Failed(
                            SymetorSiteIconOutcome.Failure(stage, SymetorSiteIconFailure.HTTP_STATUS),
                        )
                    }
                    // Returns the URL after redirects, so the cache records where the icon
                    // actually came from.
                    return Fetched.Ok(target.pageUrl, result.contentType, result.bytes)
                }
            }
        }
        return Fetched.Failed(
            SymetorSiteIconOutcome.Failure(stage, SymetorSiteIconFailure.HTTP_STATUS),
        )
    }

    private fun resolveHost(host: String): HostGate =
        when (runCatching { dns(host) }.getOrDefault(SymetorSiteAddressClass.UNRESOLVED)) {
            SymetorSiteAddressClass.PUBLIC -> HostGate.Allowed
            SymetorSiteAddressClass.PRIVATE ->
                HostGate.Refused(
                    SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.DNS, SymetorSiteIconFailure.PRIVATE_ADDRESS_BLOCKED),
                )
            SymetorSiteAddressClass.UNRESOLVED ->
                HostGate.Refused(
                    SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.DNS, SymetorSiteIconFailure.DNS_RESOLUTION_FAILED),
                )
        }

    private fun cleartextPermitted(host: String): Boolean =
        runCatching { NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host) }
            .getOrDefault(false)

    private fun resolveTarget(url: String): Resolved {
        val trimmed = url.trim()
        // Both blank input and input over `MAX_URL_LENGTH` count as invalid.
        if (trimmed.isEmpty() || trimmed.length > SymetorSiteIconLimits.MAX_URL_LENGTH) {
            return Resolved.Blocked(invalidUrl())
        }
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return Resolved.Blocked(invalidUrl())
        val scheme = uri.scheme?.lowercase() ?: return Resolved.Blocked(invalidUrl())
        if (scheme != "http" && scheme != "https") {
            return Resolved.Blocked(invalidUrl())
        }
        if (!uri.userInfo.isNullOrEmpty()) {
            return Resolved.Blocked(invalidUrl())
        }
        val host = uri.host?.lowercase() ?: return Resolved.Blocked(invalidUrl())
        // This host check runs without a lookup; addresses a name resolves to are checked later,
        // in `fetch`.
        if (SymetorSiteIconPolicy.blockedHostReason(host) != null) {
            return Resolved.Blocked(
                SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.DNS, SymetorSiteIconFailure.PRIVATE_ADDRESS_BLOCKED),
            )
        }
        val origin = if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
        // Пустой путь заменяется на "/"; query сохраняется, fragment в pageUrl не попадает.
        val path = uri.rawPath?.ifEmpty { "/" } ?: "/"
        val pageUrl = "$origin$path" + (uri.rawQuery?.let { "?$it" } ?: "")
        return Resolved.Target(SymetorSiteTarget(scheme, host, origin, pageUrl))
    }

    private fun invalidUrl(): SymetorSiteIconOutcome.Failure =
        SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.NONE, SymetorSiteIconFailure.INVALID_URL)

    companion object {
        private const val TAG = "SymetorUiSiteIcon"

        // One daemon thread runs all tasks in order. A slow network cycle for one origin therefore
        // delays other origins, `readCached` and `release`, and the thread does not keep the
        // process alive.
        private fun defaultExecutor(): Executor =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "symetor-site-icon").apply { isDaemon = true }
            }

        // Looks up every address for the host and lets the policy classify the whole set. An empty
        // result, a failed lookup, an I/O error or a runtime error such as a security exception
        // all give `UNRESOLVED`.
        fun resolveAddressClass(host: String): SymetorSiteAddressClass {
            return try {
                val addresses = InetAddress.getAllByName(host)
                if (addresses.isEmpty()) {
                    SymetorSiteAddressClass.UNRESOLVED
                } else {
                    SymetorSiteIconPolicy.classifyResolvedAddresses(addresses.map { it.hostAddress })
                }
            } catch (_: UnknownHostException) {
                SymetorSiteAddressClass.UNRESOLVED
            } catch (_: IOException) {
                SymetorSiteAddressClass.UNRESOLVED
            } catch (_: RuntimeException) {
                SymetorSiteAddressClass.UNRESOLVED
            }
        }
    }
}
