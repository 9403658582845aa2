package io.symetor.android.ui.components

import kotlin.math.hypot

/**
 * ES: Candado de toque por cuerpo. Solo existe en memoria: nada se persiste.
 *
 * EN: Per-body tap lock. Memory-only; nothing is persisted.
 */
class SymetorBodyTapGate(
    private val touchSlopPx: Float,
) {
    var isArmed: Boolean = false
        private set
    private var downX: Float = 0f
    private var downY: Float = 0f
    private var cancelled: Boolean = false

    /** Contador de pulsaciones recibidas en [onDown]. */
    var pressCount: Int = 0
        private set

    fun onDown(x: Float, y: Float) {
        isArmed = true
        cancelled = false
        // Counts every press, including ones later cancelled. Nothing in this class resets it.
        pressCount += 1
        downX = x
        downY = y
    }

    fun onMove(x: Float, y: Float) {
        if (!isArmed || cancelled) return
        val dx = x - downX
        val dy = y - downY
        // Cancels only when the straight-line distance strictly exceeds the slop: with a slop of
        // 8px, a move of (6, 6) is about 8.49px and cancels. A cancelled press stays cancelled
        // until the next onDown.
        if (hypot(dx.toDouble(), dy.toDouble()) > touchSlopPx) {
            cancelled = true
        }
    }

    /**
     * Devuelve `true` si el toque terminó dentro de los límites sin salir del slop y
     * debe invocarse la acción. SIEMPRE limpia los estados armed/cancelled.
     */
    fun onUp(x: Float, y: Float, insideBounds: Boolean): Boolean {
        // With no onDown since the last onUp or onCancel, isArmed is false, so this returns false.
        val shouldTrigger = isArmed && !cancelled && insideBounds
        isArmed = false
        cancelled = false
        return shouldTrigger
    }

    /** Cancelación real del sistema: NO dispara acción y libera el bloqueo. */
    fun onCancel() {
        isArmed = false
        // onMove then ignores further moves. Only onDown re-arms the gate.
        cancelled = true
    }
}
