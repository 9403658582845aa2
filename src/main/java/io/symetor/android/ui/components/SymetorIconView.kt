package io.symetor.android.ui.components

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import io.symetor.android.ui.SymetorIconSpec

/**
 * ES: ImageView de icono Symetor. Escala con FIT_CENTER, sin deformar el dibujo.
 *
 * EN: Single Symetor icon view. Scales with FIT_CENTER, never warps artwork.
 */
class SymetorIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ImageView(context, attrs) {

    private var spec: SymetorIconSpec? = null

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    /**
     * ES: Aplica tamaño (dp), tinte y, si `mirrored`, rota la vista 180°.
     *
     * EN: Applies size, tint and, when mirrored, a 180° rotation of the view.
     */
    fun bind(spec: SymetorIconSpec, @ColorRes tintRes: Int, sizeDp: Int, mirrored: Boolean = false) {
        this.spec = spec
        setImageResource(spec.drawableRes)
        // SRC_IN keeps only the artwork's alpha and paints it in the tint colour. This lets one
        // drawable serve every tint.
        setColorFilter(ContextCompat.getColor(context, tintRes), PorterDuff.Mode.SRC_IN)
        val px = dp(sizeDp)
        // Existing params are changed in place and then reassigned. The reassignment is what makes
        // the new size take effect.
        val params = layoutParams ?: ViewGroup.LayoutParams(px, px)
        params.width = px
        params.height = px
        layoutParams = params
        // ES: Espejo por rotación de la vista, NUNCA por scaleX/manipulación del dibujo.
        // EN: Mirror by view rotation, never by scaleX/artwork manipulation.
        this.rotation = if (mirrored) 180f else 0f
        // Set again on every bind so FIT_CENTER holds even if the scale type was changed after
        // init.
        scaleType = ScaleType.FIT_CENTER
    }

    fun currentSpec(): SymetorIconSpec? = spec

    /**
     * Truncates toward zero: 32dp at density 2.625 is 84px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
