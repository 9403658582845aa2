package io.symetor.android.platform

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs blocking DNS lookups on a small, bounded pool of daemon workers.
 *
 * When the workers and the waiting queue are full, submission is rejected and
 * callers receive `null` immediately. A lookup that fails or exceeds its
 * timeout also yields `null`; a timed-out lookup is cancelled.
 */
object SymetorBoundedDns {
    const val DEFAULT_TIMEOUT_MILLIS = 4_000

    private const val MAX_WORKERS = 2
    private const val MAX_QUEUED = 4

    private val createdWorkers = AtomicInteger()

    /**
     * Lazy, so no worker threads exist until the first lookup.
     */
    private val executor by lazy {
        ThreadPoolExecutor(
            MAX_WORKERS,
            MAX_WORKERS,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(MAX_QUEUED),
            ThreadFactory { runnable ->
                Thread(runnable, "symetor-dns-${createdWorkers.incrementAndGet()}").apply {
                    // Daemon workers let the process exit while a lookup is still blocked.
                    isDaemon = true
                }
            },
            ThreadPoolExecutor.AbortPolicy(),
        )
    }

    fun <T> resolve(
        timeoutMillis: Int,
        block: () -> T,
    ): T? {
        // A zero or negative timeout returns null without running the block.
        if (timeoutMillis <= 0) return null
        val submitted = try {
            // With 2 running and 4 queued, AbortPolicy rejects the next submission, so a 7th
            // concurrent lookup returns null at once.
            executor.submit(Callable { block() })
        } catch (_: Exception) {
            return null
        }
        return try {
            submitted.get(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // Cancelling with interrupt frees a queue slot for a lookup that has not started yet.
            submitted.cancel(true)
            null
        } catch (_: Exception) {
            // A failure thrown by the block or an interrupted wait also yields null.
            null
        }
    }
}
