/*
 * Shows a Rive character inside a fixed 168dp centered stage, or a static mark when loading or
 * binding fails. The constructor reads the asset, creates the Rive view and calls bindArtboard,
 * which polls SymetorRiveBinder.resolve until it returns Ready, Failed or runs out of attempts.
 * observeTouch takes touches from an outer root view, maps them into a tracking frame around the
 * Rive view, forwards them through the pointer bridge, and may fire onExecute when a gesture ends.
 * render stores UI state and pushes it to the color input or the fallback mark, and evidence
 * reports diagnostics. The status string is the shared state: color updates and the size of the
 * hit target both depend on it being READY.
 */
package io.symetor.android.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView

import app.rive.runtime.kotlin.RiveAnimationView

import io.symetor.android.R
import io.symetor.android.product.SymetorSafeLog
import io.symetor.android.ui.SymetorAvatarExecuteAction
import io.symetor.android.ui.SymetorHomeMetrics
import io.symetor.android.ui.SymetorRivePointerSession
import io.symetor.android.ui.SymetorRiveTracking
import io.symetor.android.ui.SymetorUiState

/** Centers the Rive body in a stable stage, with a fallback mark and an execute hit target. */
class SymetorRiveBody @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * A fixed square centered in this layout; only the Rive view goes inside it, while the
     * fallback mark and the execute hit target are direct children of this view.
     */
    private val stage = FrameLayout(context)
    private val fallbackMark = ImageView(context)
    /**
     * Placed by margins over the body's center; its click listener invokes onExecute.
     */
    private val executeHit = SymetorBodyExecuteSurface(context)

    private var riveView: RiveAnimationView? = null
    /**
     * Set only on the Ready path, so tracking and color updates do nothing until binding succeeds.
     */
    private var session: SymetorRiveBinder.Session? = null
    /**
     * Holds one of the STATUS_ constants; render, applyColorState and applyStagePaddingIfNeeded
     * branch on it.
     */
    private var status: String = STATUS_NOT_LOADED
    private var detail: String = ""
    private var colorState: Int = 0
    private var stateMachineBound: Boolean = false
    private var artboardWidth: Float = 0f
    private var artboardHeight: Float = 0f
    /**
     * Counts bindArtboard calls; with 40 attempts at 50ms, a binding that stays pending gives up
     * after 39 retries, about 1.95s plus handler latency.
     */
    private var bindAttempts: Int = 0
    /**
     * Read only by render, where it sets the alpha of the fallback mark.
     */
    private var canExecute: Boolean = false
    var onExecute: (() -> Unit)? = null
    private val pointer = SymetorRivePointerSession(
        ViewConfiguration.get(context).scaledTouchSlop.toFloat(),
    )
    /**
     * The lambda reads session lazily, so the bridge sees the view once binding is Ready and null
     * before that.
     */
    private val bridge = SymetorRivePointerBridge { session?.view }
    /**
     * Captured on ACTION_DOWN and reused until release or leave, so the frame does not move during
     * a gesture; null means no gesture is being forwarded.
     */
    private var activeFrame: SymetorRiveTracking.Frame? = null
    private val executeLocation = IntArray(2)
    /**
     * The stage.left that the hit target was last positioned for; starting at -1 makes the first
     * layout always reposition it.
     */
    private var stagePaddingApplied = -1

    init {
        stage.background = null
        // This lets the Rive view, positioned by SymetorHomeMetrics, draw past the 168dp stage
        // bounds.
        stage.clipChildren = false
        stage.clipToPadding = false
        stage.isClickable = false
        stage.isFocusable = false

        val stagePx = dp(STAGE_DP)
        addView(
            stage,
            LayoutParams(stagePx, stagePx, Gravity.CENTER),
        )

        fallbackMark.setImageResource(R.drawable.symetor_mark_red)
        fallbackMark.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        fallbackMark.contentDescription = context.getString(R.string.avatar_label_disconnected)
        fallbackMark.visibility = GONE
        // Attaches the mark now, hidden, so later fallbacks only need to toggle its visibility.
        addFallbackMark()

        executeHit.isClickable = true
        executeHit.isFocusable = true
        executeHit.background = null
        executeHit.setOnClickListener { onExecute?.invoke() }
        // Added after the stage and the mark, so it is drawn on top of both and gets the first
        // chance at touches among them.
        addView(executeHit)
        // stage.left is still 0 here; onLayout repositions the target once the stage has a real
        // position.
        positionExecuteHit(BODY_ACTIVE_DP)

        loadCharacter()
    }

    private fun loadCharacter() {
        val bytes = SymetorRiveBinder.readCharacter(context)
        if (bytes == null) {
            status = STATUS_ASSET_MISSING
            detail = ""
            showFallback()
            return
        }
        val created = SymetorRiveBinder.createLoadedView(context, bytes)
        // getOrElse runs this block on failure, and its return leaves loadCharacter entirely.
        val view = created.getOrElse { failure ->
            SymetorSafeLog.failure(TAG, "rive_body_asset", failure)
            status = STATUS_VIEW_FAILED
            detail = SymetorRiveBinder.classify(failure)
            showFallback()
            return
        }
        riveView = view
        status = STATUS_LOADING
        // Size and offsets come from SymetorHomeMetrics in dp; the view is pinned top-start inside
        // the stage by margins and may extend past the stage, since clipping is off.
        val viewPx = dp(SymetorHomeMetrics.riveViewSizeDp())
        val lp = LayoutParams(viewPx, viewPx, Gravity.START or Gravity.TOP)
        lp.leftMargin = dp(SymetorHomeMetrics.riveViewLeftDp())
        lp.topMargin = dp(SymetorHomeMetrics.riveViewTopDp())
        stage.addView(view, lp)
        bindArtboard()
    }

    private fun bindArtboard() {
        val view = riveView ?: return
        // Incremented before resolving, so the first call counts as attempt 1.
        bindAttempts++
        val bound = SymetorRiveBinder.resolve(view)
        when (bound) {
            is SymetorRiveBinder.Attempt.Pending -> {
                status = when (bound.phase) {
                    SymetorRiveBinder.Phase.ARTBOARD_BIND -> STATUS_ARTBOARD_PENDING
                    else -> STATUS_STATE_MACHINE_PENDING
                }
                if (bindAttempts < BIND_MAX_ATTEMPTS) {
                    postDelayed({ bindArtboard() }, BIND_RETRY_MS)
                } else {
                    status = STATUS_ARTBOARD_MISSING
                    // Running out of attempts is always reported as ARTBOARD_MISSING, whatever the
                    // pending phase, and detail is left unchanged.
                    showFallback()
                }
            }
            is SymetorRiveBinder.Attempt.Failed -> {
                SymetorSafeLog.event(TAG, "rive_body_bind_failed", "phase" to bound.phase)
                status = when (bound.phase) {
                    SymetorRiveBinder.Phase.ARTBOARD_BIND -> STATUS_ARTBOARD_MISSING
                    else -> STATUS_STATE_MACHINE_MISSING
                }
                detail = "${bound.phase}: ${bound.detail}"
                showFallback()
            }
            is SymetorRiveBinder.Attempt.Ready -> {
                session = bound.session
                artboardWidth = bound.session.artboardWidth
                artboardHeight = bound.session.artboardHeight
                stateMachineBound = true
                status = STATUS_READY
                detail = "inputs=${bound.session.inputs} $POINTER_MODEL"
                view.visibility = VISIBLE
                fallbackMark.visibility = GONE
                // Set only on the Ready path; the fallback paths keep the surface's initial value.
                executeHit.clicksOnTouch = false
                // Pushes any colorState that render stored while binding was still pending.
                applyColorState()
                // Ready grows the hit target from the 72dp fallback size to the 104dp body size.
                positionExecuteHit(BODY_ACTIVE_DP)
            }
        }
    }

    private fun showFallback() {
        riveView?.visibility = GONE
        fallbackMark.visibility = VISIBLE
        addFallbackMark()
        positionExecuteHit(FALLBACK_DP)
    }

    private fun addFallbackMark() {
        val markPx = dp(FALLBACK_DP)
        // Reuses the existing params when the mark is already attached, so repeated fallbacks do
        // not re-add it.
        val lp = fallbackMark.layoutParams as? LayoutParams
            ?: LayoutParams(markPx, markPx, Gravity.CENTER)
        lp.width = markPx
        lp.height = markPx
        lp.gravity = Gravity.CENTER
        fallbackMark.layoutParams = lp
        if (fallbackMark.parent == null) {
            addView(fallbackMark, lp)
        }
    }

    /**
     * Requires both a bound session and READY status. A failure from the runtime is logged, not
     * thrown; colorState 2 is sent as 2.0f.
     */
    private fun applyColorState() {
        val active = session?.view
        if (active != null && status == STATUS_READY) {
            runCatching {
                active.setNumberState(STATE_MACHINE, COLOR_INPUT, colorState.toFloat())
            }.onFailure { error ->
                SymetorSafeLog.failure(TAG, "rive_color_state", error)
            }
        }
    }

    /**
     * x and y are used as root-relative, so the caller must pass events in root's coordinate
     * space. actionIndex makes ACTION_POINTER_UP refer to the lifted finger. ACTION_POINTER_DOWN
     * is not handled, so a second finger never starts tracking.
     */
    fun observeTouch(event: MotionEvent, root: View) {
        val pointerId = event.getPointerId(event.actionIndex)
        val x = event.getX(event.actionIndex)
        val y = event.getY(event.actionIndex)
        val onExecuteBody = isInsideExecuteBody(root, x, y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // ACTION_DOWN is ignored when there is no bound view with a size, when it falls
                // outside the frame, or when the pointer session declines it.
                val frame = trackingFrame(root) ?: return
                if (!frame.contains(x, y)) return
                if (!pointer.onDown(pointerId, x, y, onExecuteBody)) return
                activeFrame = frame
                forward(event, MotionEvent.ACTION_DOWN, x, y, frame)
            }
            MotionEvent.ACTION_MOVE -> {
                val frame = activeFrame ?: return
                // Only the pointer that started the gesture is forwarded; moves from other
                // pointers are dropped.
                if (pointer.activePointerId != pointerId) return
                if (!frame.contains(x, y)) {
                    // Leaving the frame ends the gesture with a session end and exit, not an up,
                    // so it can never execute.
                    leaveFrame(pointerId)
                    return
                }
                // A move the pointer session declines is not forwarded.
                if (!pointer.onMove(pointerId, x, y)) return
                forward(event, MotionEvent.ACTION_MOVE, x, y, frame)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_UP,
            -> {
                release(event, event.actionMasked, pointerId, x, y, onExecuteBody)
            }
        }
    }

    /**
     * Only ACTION_UP can execute. CANCEL and POINTER_UP cancel the pointer session. Rive receives
     * CANCEL for CANCEL and UP for both UP and POINTER_UP. onExecute runs last, after tracking
     * state is cleared.
     */
    private fun release(
        event: MotionEvent,
        action: Int,
        pointerId: Int,
        x: Float,
        y: Float,
        onExecuteBody: Boolean,
    ) {
        val frame = activeFrame ?: return
        if (pointer.activePointerId != pointerId) return
        val execute = when (action) {
            MotionEvent.ACTION_UP -> pointer.onUp(pointerId, x, y, onExecuteBody)
            else -> {
                pointer.onCancel(pointerId)
                false
            }
        }
        val riveAction = if (action == MotionEvent.ACTION_CANCEL) {
            MotionEvent.ACTION_CANCEL
        } else {
            MotionEvent.ACTION_UP
        }
        val relative = SymetorRiveTracking.relativeToFrame(frame, x, y)
        // frame.size is passed as both width and height because the tracking frame is square.
        bridge.forward(event, riveAction, relative.x, relative.y, frame.size, frame.size)
        bridge.exit()
        activeFrame = null
        if (execute) onExecute?.invoke()
    }

    private fun forward(event: MotionEvent, action: Int, x: Float, y: Float, frame: SymetorRiveTracking.Frame) {
        val relative = SymetorRiveTracking.relativeToFrame(frame, x, y)
        bridge.forward(event, action, relative.x, relative.y, frame.size, frame.size)
    }

    private fun leaveFrame(pointerId: Int) {
        if (pointer.activePointerId != pointerId) return
        pointer.onCancel(pointerId)
        activeFrame = null
        bridge.forwardSessionEnd()
        bridge.exit()
    }

    /**
     * Centers the frame on the Rive view's center in root coordinates; SymetorRiveTracking.frame
     * decides its size from density.
     */
    private fun trackingFrame(root: View): SymetorRiveTracking.Frame? {
        val view = session?.view ?: return null
        // Before the first layout the view has zero size, so touches are not tracked.
        if (view.width <= 0 || view.height <= 0) return null
        val origin = offsetInRoot(root, view) ?: return null
        val centerX = origin[0] + view.width / 2f
        val centerY = origin[1] + view.height / 2f
        return SymetorRiveTracking.frame(centerX, centerY, resources.displayMetrics.density)
    }

    fun cancelTracking() {
        // onInterrupted returning false means nothing was active, so there is nothing to tear
        // down.
        if (!pointer.onInterrupted()) return
        activeFrame = null
        bridge.forwardSessionEnd()
        bridge.exit()
    }

    fun isTracking(): Boolean = pointer.isActive

    private fun isInsideExecuteBody(root: View, x: Float, y: Float): Boolean {
        // Edges are inclusive: at density 2 the 104dp target is 208px, and localX from 0 through
        // 208 counts as inside.
        if (executeHit.width <= 0 || executeHit.height <= 0) return false
        val origin = offsetInRoot(root, executeHit) ?: return false
        val localX = x - origin[0]
        val localY = y - origin[1]
        return localX >= 0f && localY >= 0f &&
            localX <= executeHit.width && localY <= executeHit.height
    }

    /**
     * Walks up from child, summing left and top minus each parent's scroll. Example: child left 10
     * inside a parent at left 20 in root gives 30. Returns null if a non-View parent is reached
     * before root. Translations and other transforms are not included.
     */
    private fun offsetInRoot(root: View, child: View): FloatArray? {
        var x = 0f
        var y = 0f
        var node: View? = child
        while (node !== root && node != null) {
            val parent = node.parent as? View ?: return null
            x += node.left - parent.scrollX
            y += node.top - parent.scrollY
            node = parent
        }
        return floatArrayOf(x, y)
    }

    fun render(state: SymetorUiState) {
        // Stored even when not ready, so a later Ready applies it.
        colorState = state.riveColorState
        canExecute = state.executeAction != SymetorAvatarExecuteAction.NONE
        if (status == STATUS_READY) {
            applyColorState()
        } else {
            // In fallback the mark stays uncolored and dims to 0.9 alpha when there is no action.
            fallbackMark.colorFilter = null
            fallbackMark.alpha = if (canExecute) 1f else 0.9f
        }
        executeHit.contentDescription = context.getString(
            when (state.executeAction) {
                SymetorAvatarExecuteAction.CONNECT -> R.string.avatar_action_connect
                SymetorAvatarExecuteAction.DISCONNECT -> R.string.avatar_action_disconnect
                SymetorAvatarExecuteAction.NONE -> R.string.avatar_label_disconnected
            },
        )
    }

    /**
     * detail is extended with bridge diagnostics. artboardSize is "-" until Ready and is
     * truncated, so 500.7 reports as 500.
     */
    fun evidence(): Evidence = Evidence(
        status = status,
        detail = detail + pointerEvidence(),
        stateMachineBound = stateMachineBound,
        colorState = colorState,
        trackingInput = POINTER_INPUT,
        pointerForwarded = bridge.forwardedCount,
        artboardSize = if (artboardWidth > 0f) "${artboardWidth.toInt()}x${artboardHeight.toInt()}" else "-",
        bodyDp = BODY_ACTIVE_DP,
        stageDp = STAGE_DP,
    )

    data class Evidence(
        val status: String,
        val detail: String,
        val stateMachineBound: Boolean,
        val colorState: Int,
        val trackingInput: String,
        val pointerForwarded: Int,
        val artboardSize: String,
        val bodyDp: Int,
        val stageDp: Int,
    )

    private fun pointerEvidence(): String {
        val neutral = "neutralReset=${SymetorRivePointerBridge.NEUTRAL_RESET_MODE}"
        return " $neutral lastPointerEnd=${bridge.lastPointerEnd.name} exitSent=${bridge.exitSent}"
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyStagePaddingIfNeeded()
    }

    /** Stable 168dp stage; hit target follows current body (active on ready). */
    private fun applyStagePaddingIfNeeded() {
        val stagePx = dp(STAGE_DP)
        // Only a change in stage.left triggers repositioning; the size follows READY.
        if (stagePaddingApplied != stage.left) {
            stagePaddingApplied = stage.left
            positionExecuteHit(if (status == STATUS_READY) BODY_ACTIVE_DP else FALLBACK_DP)
        }
        // Restores the stage params if its width drifted from 168dp.
        if (stage.width != stagePx) {
            stage.layoutParams = LayoutParams(stagePx, stagePx, Gravity.CENTER)
        }
    }

    /**
     * Example at density 2 with bodyDp 104 and stage.left 100: hitPx 208, centerX 100+168=268,
     * leftMargin 164. The early return matters because setting layoutParams requests another
     * layout, and this runs from onLayout.
     */
    private fun positionExecuteHit(bodyDp: Int) {
        val hitPx = dp(bodyDp)
        val stagePx = dp(STAGE_DP)
        val centerX = (stage.left + dp(STAGE_DP / 2)).toFloat()
        // The body's center sits slightly below the stage's center.
        val centerY = (stage.top + dp(SymetorHomeMetrics.BODY_CENTER_STAGE_LOCAL_Y_DP)).toFloat()
        val left = (centerX - hitPx / 2f).toInt()
        val top = (centerY - hitPx / 2f).toInt()
        val lp = executeHit.layoutParams as? LayoutParams
            ?: LayoutParams(hitPx, hitPx)
        if (lp.width == hitPx && lp.height == hitPx && lp.leftMargin == left && lp.topMargin == top) {
            return
        }
        lp.width = hitPx
        lp.height = hitPx
        lp.gravity = Gravity.START or Gravity.TOP
        lp.leftMargin = left
        lp.topMargin = top
        executeHit.layoutParams = lp
    }

    companion object {
        private const val TAG = "SymetorUiRive"
        const val STATUS_NOT_LOADED = "NOT_LOADED"
        const val STATUS_ASSET_MISSING = "FALLBACK_ASSET_MISSING"
        const val STATUS_RUNTIME_INIT_FAILED = "FALLBACK_RUNTIME_INIT_FAILED"
        const val STATUS_VIEW_FAILED = "FALLBACK_VIEW_FAILED"
        const val STATUS_LOADING = "LOADING"
        const val STATUS_READY = "READY"
        const val STATUS_ARTBOARD_PENDING = "ARTBOARD_PENDING"
        const val STATUS_STATE_MACHINE_PENDING = "STATE_MACHINE_PENDING"
        const val STATUS_ARTBOARD_MISSING = "FALLBACK_ARTBOARD_MISSING"
        const val STATUS_STATE_MACHINE_MISSING = "FALLBACK_STATE_MACHINE_MISSING"

        const val CHARACTER_ASSET = "symetor/symetor-character-v1.riv"
        const val STATE_MACHINE = "State Machine 1"
        const val COLOR_INPUT = "color_state"
        /**
         * Appended to detail on Ready; POINTER_INPUT is reported as trackingInput in evidence.
         */
        const val POINTER_MODEL = "domain=TRACKING_360DP mapping=LINEAR zones=0"
        const val POINTER_INPUT = "NOT_WRITTEN"

        /**
         * Together these set the retry budget used by bindArtboard.
         */
        private const val BIND_RETRY_MS = 50L
        private const val BIND_MAX_ATTEMPTS = 40

        /**
         * Stage, ready-body and fallback sizes in dp; the last two size the execute hit target.
         */
        private const val STAGE_DP = 168
        private const val BODY_ACTIVE_DP = 104
        private const val FALLBACK_DP = 72
    }

    /**
     * Truncates toward zero: STAGE_DP / 2 = 84 at density 2.625 gives 220.5, stored as 220.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Used for the Rive view metrics; truncates the same way as the Int overload.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()
}
