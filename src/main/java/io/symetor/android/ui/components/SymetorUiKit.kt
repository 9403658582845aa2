/*
 * Builds the plain views that screens assemble in code: text labels, spacers, dividers, horizontal
 * rows and icon buttons, all sized through one density conversion. Each helper returns a new view,
 * most with LinearLayout parameters already set, so callers can add them straight to a
 * LinearLayout. iconButton wraps a SymetorIconView in a frame that owns click handling and the
 * accessibility description.
 */
package io.symetor.android.ui.components

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.symetor.android.R
import io.symetor.android.ui.SymetorIconSpec

/** Shared View-system primitives used by every Symetor screen. */
object SymetorUiKit {
    const val TOUCH_TARGET_DP = 48

    /**
     * Multiplies by screen density and truncates toward zero, e.g. 26dp at density 2.75 gives
     * 71.5, so 71px.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()

    fun text(
        context: Context,
        textSize: Float,
        colorRes: Int,
        gravity: Int = Gravity.START,
    ): TextView = TextView(context).apply {
        this.textSize = textSize
        setTextColor(ContextCompat.getColor(context, colorRes))
        this.gravity = gravity
    }

    fun iconButton(
        context: Context,
        spec: SymetorIconSpec,
        contentDescription: String,
        sizeDp: Int = 26,
        tintRes: Int = R.color.symetor_text,
        mirrored: Boolean = false,
        onClick: () -> Unit,
    ): FrameLayout = FrameLayout(context).apply {
        // The parent frame carries the description and the 48dp touch target.
        val icon = SymetorIconView(context).apply {
            bind(spec, tintRes, sizeDp, mirrored)
            this.contentDescription = null
        }
        isClickable = true
        isFocusable = true
        this.contentDescription = contentDescription
        setOnClickListener { onClick() }
        addView(
            icon,
            FrameLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp), Gravity.CENTER),
        )
        // The minimums and the fixed 48dp params keep the tap area at 48dp when sizeDp is smaller;
        // an icon larger than 48dp does not enlarge the frame.
        minimumWidth = dp(context, TOUCH_TARGET_DP)
        minimumHeight = dp(context, TOUCH_TARGET_DP)
        // These params assume the button is added to a LinearLayout, such as one built by row().
        layoutParams = LinearLayout.LayoutParams(
            dp(context, TOUCH_TARGET_DP),
            dp(context, TOUCH_TARGET_DP),
        )
    }

    fun spacer(context: Context, heightDp: Int): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, heightDp))
    }

    /**
     * A full-width 1dp divider; at a density below 1, dp(1) truncates to 0 and the line has no
     * height.
     */
    fun hairline(context: Context): View = View(context).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.symetor_line))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1))
    }

    fun row(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }
}
