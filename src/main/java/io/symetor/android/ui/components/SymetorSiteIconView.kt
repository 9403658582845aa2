/*
 * Draws an image that stays grayscale until it, or through duplicated state its parent, is pressed
 * or focused. Once a tint resource is set, that solid tint replaces both looks, and later state
 * changes no longer alter it.
 */
package io.symetor.android.ui.components

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.widget.ImageView

import androidx.core.content.ContextCompat

/** Site icon drawn in grayscale unless pressed/focused, or in a solid tint once one is set. */
internal class SymetorSiteIconView(context: Context) : ImageView(context) {
    /**
     * Saturation 0 maps every pixel to gray; it is built once and reused on every state change.
     */
    private val grayscale = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    private var tintColorRes: Int? = null

    init {
        scaleType = ScaleType.FIT_CENTER
        adjustViewBounds = false
        colorFilter = grayscale
        // Takes pressed and focused state from the parent, so pressing the enclosing clickable
        // view restores full color.
        isDuplicateParentStateEnabled = true
    }

    fun setTintColorRes(colorRes: Int) {
        tintColorRes = colorRes
        updateFilter()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        updateFilter()
    }

    private fun updateFilter() {
        val active = isPressed || isFocused
        val tint = tintColorRes
        if (tint != null) {
            setColorFilter(ContextCompat.getColor(context, tint), PorterDuff.Mode.SRC_IN)
        } else {
            colorFilter = if (active) null else grayscale
        }
    }
}
