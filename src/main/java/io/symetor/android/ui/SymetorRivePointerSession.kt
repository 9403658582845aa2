/*
 * Tracks one pointer at a time over the avatar: the first down claims the session, and other
 * pointer ids are ignored until an up, a cancel or an interruption releases it. A down inside the
 * body starts a SymetorBodyTapGate check, later moves feed that gate, and the up asks the gate
 * whether the tap completed, increasing bodyTapCount when it did. Every release path goes through
 * clear, which resets the owner and cancels the gate so that the next down starts fresh.
 */
package io.symetor.android.ui

import io.symetor.android.ui.components.SymetorBodyTapGate

/**
 * Single-pointer ownership for taps on the Symetor Rive avatar body. Counts
 * completed body taps and reports each one from [onUp].
 */
internal class SymetorRivePointerSession(touchSlopPx: Float) {

    companion object {
        const val NO_POINTER = -1
    }

    private val bodyTap = SymetorBodyTapGate(touchSlopPx)

    private var pointerId: Int = NO_POINTER
    private var bodyCandidate = false
    private var lastX = 0f
    private var lastY = 0f

    /** Number of completed body taps since [SymetorRivePointerSession] creation. */
    var bodyTapCount: Int = 0
        private set

    val isActive: Boolean get() = pointerId != NO_POINTER
    val activePointerId: Int get() = pointerId
    /** Last recorded pointer x. */
    val lastPointerX: Float get() = lastX
    /** Last recorded pointer y. */
    val lastPointerY: Float get() = lastY

    fun onDown(pointerId: Int, x: Float, y: Float, insideBody: Boolean): Boolean {
        // A second finger that goes down while one is already tracked is refused with false, and
        // nothing else changes.
        if (isActive) return false
        this.pointerId = pointerId
        bodyCandidate = insideBody
        lastX = x
        lastY = y
        if (insideBody) bodyTap.onDown(x, y)
        return true
    }

    fun onMove(pointerId: Int, x: Float, y: Float): Boolean {
        if (pointerId != this.pointerId) return false
        lastX = x
        lastY = y
        // Moves reach the gate only when the down began inside the body.
        if (bodyCandidate) bodyTap.onMove(x, y)
        return true
    }

    fun onUp(pointerId: Int, x: Float, y: Float, insideBody: Boolean): Boolean {
        if (pointerId != this.pointerId) return false
        // The gate is consulted only for body candidates, so a press that began outside the body
        // never counts, even if it ends inside.
        val completedBodyTap = bodyCandidate && bodyTap.onUp(x, y, insideBody)
        if (completedBodyTap) bodyTapCount++
        clear()
        return completedBodyTap
    }

    fun onCancel(pointerId: Int): Boolean {
        if (pointerId != this.pointerId) return false
        clear()
        return true
    }

    /**
     * Releases whichever pointer is held, without checking its id.
     */
    fun onInterrupted(): Boolean {
        if (!isActive) return false
        clear()
        return true
    }

    private fun clear() {
        pointerId = NO_POINTER
        bodyCandidate = false
        bodyTap.onCancel()
    }
}
