package io.symetor.android.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import io.symetor.android.R
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.ui.SymetorHomeMetrics
import io.symetor.android.ui.SymetorIconRegistry
import io.symetor.android.ui.SymetorIconSpec
import io.symetor.android.ui.SymetorUiState

/**
 * ES: Selector renderizado como GLIFOS SIN fondo ni contorno propio:
 * Smart primero, Global después.
 * El icono activo usa color completo + mayor opacidad; el inactivo queda
 * tenue. Esta clase no crea ninguna línea en código. El área táctil tiene
 * su propio contentDescription.
 *
 * EN: Renders the mode selector as icon glyphs with no background/border.
 */
class SymetorModeGlyphRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    var onModeSelected: ((SymetorConnectionMode) -> Unit)? = null

    private val smartIcon = SymetorIconView(context)
    private val globalIcon = SymetorIconView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // ES: Orden de inserción: Smart, separador, Global.
        // EN: Insertion order: Smart, gap, Global.
        addView(hitArea(smartIcon, SymetorConnectionMode.SMART))
        // The spacer is 56dp tall to match the hit areas, and leaves a 16dp gap between them.
        addView(
            View(context),
            LayoutParams(dp(SymetorHomeMetrics.MODE_HIT_GAP_DP), dp(SymetorHomeMetrics.MODE_HIT_DP)),
        ) // ES: distancia visual sin línea/contorno propio. EN: gap, no own line.
        addView(hitArea(globalIcon, SymetorConnectionMode.GLOBAL))
    }

    private fun hitArea(icon: SymetorIconView, mode: SymetorConnectionMode): FrameLayout {
        val area = FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            contentDescription = context.getString(
                if (mode == SymetorConnectionMode.SMART) R.string.mode_icon_smart
                else R.string.mode_icon_global,
            )
            // The callback is read at click time, so it can be set after construction. While it is
            // null, clicks do nothing.
            setOnClickListener { onModeSelected?.invoke(mode) }
        }
        val size = dp(SymetorHomeMetrics.MODE_GLYPH_DP)
        area.addView(icon, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        // The 56dp touch target is larger than the 32dp glyph, so taps near the icon still
        // register.
        area.layoutParams = LayoutParams(dp(SymetorHomeMetrics.MODE_HIT_DP), dp(SymetorHomeMetrics.MODE_HIT_DP))
        return area
    }

    fun render(state: SymetorUiState) {
        // A mode shows as active once it is either requested or confirmed, so the chosen glyph
        // lights up before confirmation arrives.
        bind(smartIcon, state.smartControl.intent || state.smartControl.active,
            state.smartControl.pending, R.color.symetor_mode_smart, SymetorIconRegistry.SMART)
        bind(globalIcon, state.globalControl.intent || state.globalControl.active,
            state.globalControl.pending, R.color.symetor_mode_global, SymetorIconRegistry.GLOBAL)
    }

    private fun bind(
        icon: SymetorIconView,
        active: Boolean,
        pending: Boolean,
        @ColorRes modeToneRes: Int,
        spec: SymetorIconSpec,
    ) {
        // Inactivo: gris tenue del tema (no transparente, tocable). Activo: color
        // completo del modo. Igual dibujo, misma geometría — solo tinte y opacidad.
        icon.bind(spec, if (active) modeToneRes else R.color.symetor_text_muted, SymetorHomeMetrics.MODE_GLYPH_DP, mirrored = false)
        // Pending is checked first, so a pending mode shows 0.7 even when it is also active.
        // Reordering these branches changes what a pending active mode looks like.
        icon.alpha = when {
            pending -> 0.7f
            active -> 1f
            else -> 0.55f
        }
        // Without this, screen readers would announce the label twice: once for the hit area and
        // once for the icon inside it.
        icon.contentDescription = null // ES: el hit area ya etiqueta el botón. EN: hit area labels it.
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
