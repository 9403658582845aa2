package io.symetor.android.ui.components

import android.os.SystemClock
import android.view.MotionEvent
import app.rive.runtime.kotlin.RiveAnimationView
import io.symetor.android.ui.SymetorRiveTracking

/**
 * Delivers pointers to the Rive view in the view's own coordinate space and
 * resets the host's state machine to neutral on exit.
 *
 * Each forwarded event is a copy of the source event whose location is replaced
 * by the projected point, so Rive only ever sees coordinates inside its view.
 */
class SymetorRivePointerBridge(
   private val viewProvider: () -> RiveAnimationView?,
) {
   enum class Delivery {
      NONE,
      DOWN,
      MOVE,
      UP,
      CANCEL,
      EXIT,
   }

   enum class PointerEnd { NONE, UP, CANCEL, FOCUS_LOSS }

   var lastDelivery: Delivery = Delivery.NONE
      private set
   var exitSent: Boolean = false
      private set
   var forwardedCount: Int = 0
      private set
   var lastRiveX: Float = 0f
      private set
   var lastRiveY: Float = 0f
      private set
   var exitCount: Int = 0
      private set
   var lastPointerEnd: PointerEnd = PointerEnd.NONE
      private set

   /** Last home-coordinate pointer fed to the bridge. */
   var lastHomeX: Float = 0f
      private set
   var lastHomeY: Float = 0f
      private set

   private var lastPoint: SymetorRiveTracking.Point? = null

   /**
    * Forward a real pointer. [homeX]/[homeY] are the pointer in the home
    * coordinate space of size [domainWidth] x [domainHeight]; they are projected
    * into the Rive view's own space before dispatch.
    *
    * When the projection yields no point, the action is still delivered with the
    * last projected point; if there is none yet, nothing is delivered.
    */
   fun forward(
      source: MotionEvent,
      action: Int,
      homeX: Float,
      homeY: Float,
      domainWidth: Float,
      domainHeight: Float,
   ): Boolean {
      val view = viewProvider() ?: return false
      val width = view.width.toFloat()
      val height = view.height.toFloat()
      // A view that has not been laid out has no space to project into, so nothing is delivered
      // and the previous point is kept.
      if (width <= 0f || height <= 0f) return false

      val projected =
         SymetorRiveTracking.project(homeX, homeY, domainWidth, domainHeight, width, height)
      val point =
         projected
            ?: lastPoint
            ?: return false // never pressed inside the gate yet
      // The fallback point is re-stored here, so a run of failed projections keeps reusing the
      // last real one.
      lastPoint = point
      return dispatch(view, source, action, point, homeX, homeY)
   }

   /**
    * Dispatch a synthetic cancel at the last known view point and record the
    * pointer end as a focus loss.
    */
   fun forwardSessionEnd(): Boolean {
      val view = viewProvider() ?: return false
      val point = lastPoint ?: return false
      // There is no real event at session end, so a cancel is built at the last point, with equal
      // down and event times.
      val source = synthetic(MotionEvent.ACTION_CANCEL, point)
      val delivered =
         dispatch(
            view,
            source,
            MotionEvent.ACTION_CANCEL,
            point,
            lastHomeX,
            lastHomeY,
         )
      // dispatch works on its own copy, so the synthetic source can be recycled right after.
      source.recycle()
      // This runs after dispatch, overwriting the CANCEL it recorded so the end reads as a focus
      // loss.
      lastPointerEnd = PointerEnd.FOCUS_LOSS
      return delivered
   }

   /**
    * Clear Rive's hover and settle the host's state machine back to neutral
    * through [RiveAnimationView.pointerExit] at the last known view point.
    */
   fun exit(): Boolean {
      val view = viewProvider() ?: return false
      val point = lastPoint ?: return false
      // The finally block clears the point even if pointerExit throws.
      try {
         view.pointerExit(point.x, point.y)
         exitSent = true
         exitCount++
         lastDelivery = Delivery.EXIT
      } finally {
         // Later moves without a projected point can no longer fall back to this one.
         lastPoint = null
      }
      return true
   }

   private fun dispatch(
      view: RiveAnimationView,
      source: MotionEvent,
      action: Int,
      point: SymetorRiveTracking.Point,
      homeX: Float,
      homeY: Float,
   ): Boolean {
      // Rive gets a copy, so the caller's event keeps its own action and location. The copy is
      // recycled in the finally block, even if Rive throws.
      val corrected = MotionEvent.obtain(source)
      corrected.action = action
      corrected.setLocation(point.x, point.y)
      try {
         view.onTouchEvent(corrected)
         lastDelivery =
            when (action) {
               MotionEvent.ACTION_DOWN -> Delivery.DOWN
               MotionEvent.ACTION_UP -> Delivery.UP
               MotionEvent.ACTION_CANCEL -> Delivery.CANCEL
               MotionEvent.ACTION_MOVE -> Delivery.MOVE
               else -> lastDelivery
            }
         // A new press starts a fresh gesture, so an earlier exit no longer counts.
         if (action == MotionEvent.ACTION_DOWN) exitSent = false
         if (action == MotionEvent.ACTION_UP) lastPointerEnd = PointerEnd.UP
         if (action == MotionEvent.ACTION_CANCEL) lastPointerEnd = PointerEnd.CANCEL
         lastHomeX = homeX
         lastHomeY = homeY
         lastRiveX = point.x
         lastRiveY = point.y
         forwardedCount += 1
      } finally {
         corrected.recycle()
      }
      return true
   }

   private fun synthetic(
      action: Int,
      point: SymetorRiveTracking.Point,
   ): MotionEvent {
      val time = SystemClock.uptimeMillis()
      return MotionEvent.obtain(time, time, action, point.x, point.y, 0)
   }

   companion object {
      /** The state-machine reset strategy used by [exit]. */
      const val NEUTRAL_RESET_MODE = "POINTER_EXIT"
   }
}
