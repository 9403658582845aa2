/*
 * Runs session rotation single-flight. The first rotate call installs a deferred under stateLock
 * and does the work, and concurrent rotate calls await that deferred for its result or exception.
 * A generation counter, raised by a successful rotation or by publish, lets holders of a lease
 * detect that their session was superseded. acquire and awaitStableGeneration block the calling
 * thread until any in-flight rotation settles before they read.
 */
package io.symetor.android.product

import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.api.SymetorSessionMaterial
import io.symetor.android.product.api.SymetorSessionRotation
import io.symetor.android.product.security.SymetorSessionStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicLong

/**
 * Coordinates single-flight session rotation and the published session generation.
 */
class SymetorSessionCoordinator(
    private val sessionStore: SymetorSessionStore,
    initialGeneration: Long = 0L
) : SymetorSessionRotation {
    private val stateLock = Any()
    private val publishedGeneration = AtomicLong(initialGeneration)
    private var rotation: CompletableDeferred<SymetorSessionMaterial?>? = null
    /**
     * Counts rotate callers parked on another caller's rotation; it is changed only under
     * stateLock.
     */
    private var waiters = 0

    fun generation(): Long = publishedGeneration.get()

    val isRotating: Boolean
        get() = synchronized(stateLock) { rotation != null }

    fun waitingCallers(): Int = synchronized(stateLock) { waiters }

    fun publish(): Long = publishedGeneration.incrementAndGet()

    @Throws(SymetorProductException::class)
    fun acquire(): SymetorSessionLease? {
        awaitRotation()
        val session = sessionStore.load() ?: return null
        return SymetorSessionLease(session, publishedGeneration.get())
    }

    suspend fun rotate(
        rotateOnServer: suspend (SymetorSessionMaterial) -> SymetorSessionMaterial
    ): SymetorSessionMaterial? {
        val next = CompletableDeferred<SymetorSessionMaterial?>()
        val waitFor = synchronized(stateLock) {
            // A rotation already in flight is joined and this caller counted; otherwise next is
            // installed and null returned, making this caller the one that rotates.
            rotation?.also { waiters += 1 } ?: run {
                rotation = next
                null
            }
        }
        if (waitFor != null) {
            try {
                return waitFor.await()
            } finally {
                synchronized(stateLock) { waiters -= 1 }
            }
        }

        return try {
            val current = sessionStore.load()
            val rotated = current?.let { rotateOnServer(it) }
            // With no stored session rotateOnServer is skipped, rotated is null, and a generation
            // of 4 stays 4 while waiters receive null.
            if (rotated != null) publishedGeneration.incrementAndGet()
            // Clearing before completing means a caller woken by next that calls rotate again
            // starts a fresh rotation rather than joining the finished one.
            synchronized(stateLock) { rotation = null }
            next.complete(rotated)
            rotated
        } catch (error: Throwable) {
            synchronized(stateLock) { rotation = null }
            next.completeExceptionally(error)
            throw error
        }
    }

    override fun awaitStableGeneration(): Long {
        awaitRotation()
        return publishedGeneration.get()
    }

    override fun currentGeneration(): Long = publishedGeneration.get()

    /**
     * Any difference counts, so a lease taken at generation 3 is superseded once rotation or
     * publish moves the counter to 4.
     */
    override fun isSuperseded(generationUsed: Long): Boolean =
        generationUsed != publishedGeneration.get()

    private fun awaitRotation() {
        val current = synchronized(stateLock) { rotation } ?: return
        // runCatching discards a failed rotation's exception, so callers go on to read whatever
        // the store holds.
        runCatching { runBlocking { current.await() } }
    }
}
