package io.symetor.android.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Invisible execute hit target over the avatar body; taps, accessibility and keyboard reach it as
 * clicks. Once the Rive body is live its observeTouch executes finger taps, so the body turns
 * [clicksOnTouch] off; otherwise one tap would execute twice.
 */
class SymetorBodyExecuteSurface @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var clicksOnTouch: Boolean = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = clicksOnTouch && super.onTouchEvent(event)
}
