/*
 * Runs a single-flight update check on a background executor. check claims the running flag, fetch
 * issues a GET for the manifest, and each transport exception, non-2xx status or parse rejection
 * becomes a Failed result through fail, which also logs it. A higher manifest version code gives
 * UpdateAvailable and an equal or lower one gives UpToDate. The callback runs on the executor
 * thread after the flag is released. shouldPrompt and markPrompted separately track the last
 * version code shown to the user.
 */
package io.symetor.android.update

import io.symetor.android.product.SymetorSafeLog
import io.symetor.android.product.api.SymetorHttpRequest
import io.symetor.android.product.api.SymetorHttpTransport
import io.symetor.android.product.api.SymetorHttpsTransport
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches the update manifest from [origin] + [path] and compares its version
 * code with the running one.
 */
class SymetorUpdateChecker(
    private val transport: SymetorHttpTransport = SymetorHttpsTransport(),
    private val origin: String,
    private val currentVersionCode: Int,
    private val currentVersionName: String,
    private val path: String = SymetorUpdateEndpoint.PATH,
    executor: Executor? = null,
) {
    /**
     * compareAndSet on this flag lets only one check run at a time, even when check is called from
     * several threads.
     */
    private val running = AtomicBoolean(false)
    /**
     * Without an injected executor each checker creates its own single-thread executor, so checks
     * run off the calling thread.
     */
    private val background: Executor = executor ?: Executors.newSingleThreadExecutor()
    /**
     * Zero means nothing prompted yet, so shouldPrompt is true for any manifest whose version code
     * is not zero.
     */
    private var promptedVersionCode = 0

    /**
     * Starts one check. Returns false when one is already in flight.
     */
    fun check(onResult: (SymetorUpdateCheckResult) -> Unit): Boolean {
        if (!running.compareAndSet(false, true)) return false
        background.execute {
            val result =
                try {
                    fetch()
                } catch (error: Exception) {
                    // Exceptions that escape fetch, such as from parsing, are reported as
                    // NETWORK_ERROR with only the exception class name as detail.
                    fail(SymetorUpdateFailure.NETWORK_ERROR, "category=${error.javaClass.simpleName}")
                } finally {
                    // Released on every path, so one bad response can never
                    // wedge the updater for the rest of the process.
                    running.set(false)
                }
            // The callback runs after the finally, on the executor thread, so it may start the
            // next check at once; UI work must be moved to the main thread by the caller.
            onResult(result)
        }
        return true
    }

    private fun fetch(): SymetorUpdateCheckResult {
        val response =
            try {
                transport.request(
                    SymetorHttpRequest(
                        origin = origin,
                        method = "GET",
                        path = path,
                        headers = mapOf("Accept" to "application/json"),
                        timeoutMillis = CHECK_TIMEOUT_MILLIS,
                        // A manifest is small; cap the response accordingly.
                        maxResponseBytes = SymetorUpdateManifestLimits.MAX_RESPONSE_BYTES,
                    )
                )
            } catch (error: SymetorProductException) {
                // toFailure sorts the product exception into a failure category by its status and
                // error code.
                return fail(error.toFailure(), error.describe())
            } catch (error: Exception) {
                return fail(SymetorUpdateFailure.NETWORK_ERROR, "category=${error.javaClass.simpleName}")
            }

        if (response.status !in 200..299) {
            return fail(SymetorUpdateFailure.HTTP_ERROR, "status=${response.status}")
        }
        return when (val parsed = SymetorUpdateManifestParser.parseDetailed(response.text)) {
            is SymetorUpdateManifestParse.Accepted -> {
                val manifest = parsed.manifest
                // For example, running code 41 with manifest code 42 gives UpdateAvailable, while
                // manifest code 41 or 40 gives UpToDate.
                if (manifest.versionCode > currentVersionCode) {
                    SymetorUpdateCheckResult.UpdateAvailable(manifest)
                } else {
                    SymetorUpdateCheckResult.UpToDate(currentVersionName)
                }
            }
            SymetorUpdateManifestParse.InvalidJson ->
                fail(SymetorUpdateFailure.INVALID_JSON, "status=${response.status} body=not-json-object")
            SymetorUpdateManifestParse.InvalidManifest ->
                fail(SymetorUpdateFailure.INVALID_MANIFEST, "status=${response.status} body=contract-violation")
        }
    }

    private fun SymetorProductException.toFailure(): SymetorUpdateFailure =
        when {
            // A status of 0 is skipped here, so such errors fall through to the code checks; a
            // recorded 503, for example, maps straight to HTTP_ERROR.
            httpStatus != 0 && httpStatus !in 200..299 -> SymetorUpdateFailure.HTTP_ERROR
            // A forbidden redirect or a rejected content type is the endpoint
            // misbehaving, not a dead connection.
            code == SymetorProductError.SERVER_A_REDIRECT_FORBIDDEN -> SymetorUpdateFailure.HTTP_ERROR
            code == SymetorProductError.SERVER_A_CONTENT_TYPE_REJECTED -> SymetorUpdateFailure.HTTP_ERROR
            // A body over the size cap is treated as a bad manifest rather than a connection
            // problem.
            code == SymetorProductError.SERVER_A_RESPONSE_TOO_LARGE -> SymetorUpdateFailure.INVALID_MANIFEST
            else -> SymetorUpdateFailure.NETWORK_ERROR
        }

    private fun fail(
        failure: SymetorUpdateFailure,
        detail: String,
    ): SymetorUpdateCheckResult {
        SymetorSafeLog.warn(LOG_TAG, STAGE_UPDATE_CHECK, "result" to failure.name, "detail" to detail)
        return SymetorUpdateCheckResult.Failed(failure, detail)
    }

    /**
     * Prompts at most once per version code for this checker instance.
     */
    fun shouldPrompt(manifest: SymetorUpdateManifest): Boolean = promptedVersionCode != manifest.versionCode

    /**
     * Only the last marked code is kept: after marking 42, shouldPrompt is false for 42 and true
     * for 43.
     */
    fun markPrompted(manifest: SymetorUpdateManifest) {
        promptedVersionCode = manifest.versionCode
    }

    companion object {
        /**
         * Passed to the transport as the request timeout, eight seconds.
         */
        const val CHECK_TIMEOUT_MILLIS = 8_000

        private const val LOG_TAG = "SymetorUpdate"
        private const val STAGE_UPDATE_CHECK = "update_check"
    }
}
