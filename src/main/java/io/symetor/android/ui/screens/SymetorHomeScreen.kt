package io.symetor.android.ui.screens

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat

import io.symetor.android.R
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.ui.SymetorCenterMessage
import io.symetor.android.ui.SymetorErrorCopy
import io.symetor.android.ui.SymetorHomeMetrics
import io.symetor.android.ui.SymetorIconRegistry
import io.symetor.android.ui.SymetorIconSpec
import io.symetor.android.ui.SymetorMessageState
import io.symetor.android.ui.SymetorMessageTone
import io.symetor.android.ui.SymetorUiState
import io.symetor.android.ui.components.SymetorIconView
import io.symetor.android.ui.components.SymetorModeGlyphRow
import io.symetor.android.ui.components.SymetorRiveBody
import io.symetor.android.ui.components.SymetorSiteGridView
import io.symetor.android.ui.components.SymetorUiKit
import io.symetor.android.ui.shortcuts.SymetorSiteIconState
import io.symetor.android.ui.shortcuts.SymetorSiteShortcut

/**
 * Home screen: the account and expiry strip, the avatar body with its centre message and mode glyphs, the
 * site grid, and a bottom bar that opens diagnostics, account and settings.
 */
class SymetorHomeScreen @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * These are null until the host assigns them. Taps before then do nothing.
     */
    var onOpenSubscription: (() -> Unit)? = null
    var onModeSelected: ((SymetorConnectionMode) -> Unit)? = null
    var onExecuteAvatar: (() -> Unit)? = null
    var onOpenDiagnostics: (() -> Unit)? = null
    var onOpenAccount: (() -> Unit)? = null
    var onOpenSettings: (() -> Unit)? = null
    var onOpenSite: ((SymetorSiteShortcut) -> Unit)? = null
    var onManageSite: ((SymetorSiteShortcut) -> Unit)? = null
    var onAddSite: (() -> Unit)? = null

    /**
     * Read by the grid each time it draws a site, so a replaced provider takes effect on the next
     * render.
     */
    var iconBytesProvider: (String) -> ByteArray? = { null }
    var siteIconStateProvider: (SymetorSiteShortcut) -> SymetorSiteIconState = { SymetorSiteIconState.FALLBACK }

    private val accountText = SymetorUiKit.text(context, 13f, R.color.symetor_text_muted)
    private val expiryText = SymetorUiKit.text(context, SymetorHomeMetrics.TOP_EXPIRY_SP, R.color.symetor_text, Gravity.END)
    private val centerGroup = FrameLayout(context)
    private val messageText = SymetorUiKit.text(context, SymetorMessageState.SHORT_STYLE.textSizeSp, R.color.symetor_text, Gravity.CENTER)
    private val diagnosticsGlyph = SymetorUiKit.iconButton(
        context,
        SymetorIconRegistry.DIAGNOSTICS_ENTRY,
        context.getString(R.string.nav_diagnostics),
        20,
    ) { onOpenDiagnostics?.invoke() }
    private val riveBody = SymetorRiveBody(context)
    private val modeRow = SymetorModeGlyphRow(context)
    private val siteGrid = SymetorSiteGridView(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.symetor_surface))
        // The Rive view overhangs its stage, so no parent up to this screen clips it.
        clipChildren = false

        addView(topStrip(), LayoutParams(LayoutParams.MATCH_PARENT, dp(SymetorHomeMetrics.TOP_STRIP_HEIGHT_DP)))

        centerGroup.clipChildren = false
        val status = SymetorUiKit.row(context).apply {
            gravity = Gravity.CENTER
            setPadding(dp(SymetorHomeMetrics.STATUS_HORIZONTAL_INSET_DP), 0, dp(SymetorHomeMetrics.STATUS_HORIZONTAL_INSET_DP), 0)
        }
        messageText.ellipsize = TextUtils.TruncateAt.END
        status.addView(messageText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        diagnosticsGlyph.visibility = GONE
        status.addView(diagnosticsGlyph)
        centerGroup.addView(
            status,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(SymetorHomeMetrics.STATUS_HEIGHT_DP)).apply {
                topMargin = dp(SymetorHomeMetrics.STATUS_TOP_IN_GROUP)
            },
        )

        riveBody.clipChildren = false
        riveBody.onExecute = { onExecuteAvatar?.invoke() }
        centerGroup.addView(
            riveBody,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(SymetorHomeMetrics.STAGE_BOX_DP)).apply {
                topMargin = dp(SymetorHomeMetrics.STAGE_TOP_IN_GROUP_DP)
            },
        )

        modeRow.onModeSelected = { onModeSelected?.invoke(it) }
        centerGroup.addView(
            modeRow,
            FrameLayout.LayoutParams(
                dp(SymetorHomeMetrics.MODE_ROW_WIDTH_DP),
                dp(SymetorHomeMetrics.MODE_HIT_DP),
                Gravity.CENTER_HORIZONTAL,
            ).apply { topMargin = dp(SymetorHomeMetrics.MODE_ROW_TOP_DP) },
        )
        addView(centerGroup, LayoutParams(LayoutParams.MATCH_PARENT, dp(SymetorHomeMetrics.CENTER_GROUP_HEIGHT_DP)))

        siteGrid.onOpen = { onOpenSite?.invoke(it) }
        siteGrid.onManage = { onManageSite?.invoke(it) }
        siteGrid.onAdd = { onAddSite?.invoke() }
        siteGrid.iconBytes = { iconBytesProvider(it) }
        siteGrid.iconState = { siteIconStateProvider(it) }
        siteGrid.setPadding(
            dp(SymetorHomeMetrics.WEBSITE_PAGE_PADDING_DP),
            dp(SymetorHomeMetrics.LEGACY_TO_WEBSITE_GAP_DP),
            dp(SymetorHomeMetrics.WEBSITE_PAGE_PADDING_DP),
            dp(SymetorHomeMetrics.WEBSITE_TO_BOTTOM_MIN_GAP_DP),
        )
        // Seven seeds and the add cell already take three rows, so the grid scrolls in the space
        // left between the centre group and the bottom bar.
        addView(
            ScrollView(context).apply {
                addView(siteGrid, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
        )

        addView(
            SymetorUiKit.row(context).apply {
                setPadding(0, 0, 0, dp(SymetorHomeMetrics.BOTTOM_INSET_EXTRA_DP))
                addView(bottomButton(SymetorIconRegistry.DIAGNOSTICS, R.string.nav_diagnostics) { onOpenDiagnostics?.invoke() })
                addView(bottomButton(SymetorIconRegistry.ACCOUNT, R.string.nav_account) { onOpenAccount?.invoke() })
                addView(bottomButton(SymetorIconRegistry.SETTINGS, R.string.nav_settings) { onOpenSettings?.invoke() })
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(SymetorHomeMetrics.BOTTOM_BAR_HEIGHT_DP)),
        )
    }

    fun render(state: SymetorUiState, sites: List<SymetorSiteShortcut>, canAdd: Boolean) {
        accountText.text = listOfNotNull(state.accountName, state.planName).joinToString(" · ")
        val accountStatusRes = state.accountStatusRes
        // Same precedence as the account screen: an account status message overrides every expiry
        // display, a missing label shows the unknown text, and only a present label gets the
        // expired format.
        expiryText.text = when {
            accountStatusRes != null -> context.getString(accountStatusRes)
            state.expiryLabel == null -> context.getString(R.string.expiry_unknown)
            state.expiryExpired -> context.getString(R.string.expiry_expired_format, state.expiryLabel)
            else -> state.expiryLabel
        }
        riveBody.render(state)
        modeRow.render(state)
        renderMessage(state.centerMessage, state.error)
        // The add cell stays at the limit: the host checks canAdd on the tap and says so.
        siteGrid.render(sites, canAdd = true)
    }

    /** A failed connection names its cause with the error copy of its code, where there is one. */
    private fun renderMessage(message: SymetorCenterMessage, error: SymetorErrorCopy?) {
        val textRes = if (message.textRes == R.string.status_failed) error?.messageRes ?: message.textRes else message.textRes
        val hintRes = message.hintRes
        messageText.text = when {
            textRes == null -> ""
            hintRes != null -> context.getString(
                R.string.mode_explanation_with_hint_format,
                context.getString(textRes),
                context.getString(hintRes),
            )
            else -> context.getString(textRes)
        }
        val style = SymetorMessageState.style(message.kind)
        messageText.textSize = style.textSizeSp
        messageText.maxLines = style.maxLines
        TextViewCompat.setLineHeight(
            messageText,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.lineHeightSp.toFloat(), resources.displayMetrics).toInt(),
        )
        messageText.setTextColor(
            ContextCompat.getColor(
                context,
                if (message.tone == SymetorMessageTone.ERROR) R.color.symetor_danger else R.color.symetor_text,
            ),
        )
        diagnosticsGlyph.visibility = if (message.showDiagnosticsGlyph) VISIBLE else GONE
    }

    /**
     * Every touch on the screen is shown to the body first, in this screen's coordinates, and then
     * dispatched as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        riveBody.observeTouch(ev, this)
        return super.dispatchTouchEvent(ev)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) riveBody.cancelTracking()
    }

    override fun onDetachedFromWindow() {
        riveBody.cancelTracking()
        super.onDetachedFromWindow()
    }

    /**
     * Places the centre group so the body sits at its share of the usable height; the margin is
     * applied after this layout pass.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val density = resources.displayMetrics.density
        val top = (SymetorHomeMetrics.centerGroupTopMarginDp(h / density) * density).toInt()
        post { centerGroup.updateLayoutParams<LayoutParams> { topMargin = top } }
    }

    private fun topStrip() = SymetorUiKit.row(context).apply {
        setPadding(dp(SymetorHomeMetrics.TOP_HORIZONTAL_MARGIN_DP), 0, dp(SymetorHomeMetrics.TOP_HORIZONTAL_MARGIN_DP), 0)
        isClickable = true
        isFocusable = true
        setOnClickListener { onOpenSubscription?.invoke() }
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.symetor_mark_red)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = context.getString(R.string.brand_mark)
            },
            LayoutParams(dp(SymetorHomeMetrics.TOP_MARK_DP), dp(SymetorHomeMetrics.TOP_MARK_DP)),
        )
        accountText.maxLines = 2
        accountText.ellipsize = TextUtils.TruncateAt.END
        addView(accountText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(SymetorHomeMetrics.TOP_GAP_DP) })
        expiryText.maxLines = 1
        expiryText.ellipsize = TextUtils.TruncateAt.END
        addView(
            expiryText,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(SymetorHomeMetrics.TOP_GAP_DP) },
        )
        addView(
            SymetorIconView(context).apply {
                bind(SymetorIconRegistry.EXPIRY_FORWARD, R.color.symetor_text, SymetorHomeMetrics.TOP_ARROW_GLYPH_DP)
                contentDescription = context.getString(R.string.expiry_open_subscription)
            },
            LayoutParams(dp(SymetorHomeMetrics.TOP_ARROW_GLYPH_DP), dp(SymetorHomeMetrics.TOP_ARROW_GLYPH_DP)),
        )
    }

    /**
     * Each of the three buttons takes a third of the bar's width and the bar's hit height.
     */
    private fun bottomButton(spec: SymetorIconSpec, labelRes: Int, onClick: () -> Unit) =
        SymetorUiKit.iconButton(context, spec, context.getString(labelRes), SymetorHomeMetrics.BOTTOM_ICON_DP, onClick = onClick).apply {
            layoutParams = LayoutParams(0, dp(SymetorHomeMetrics.BOTTOM_HIT_DP), 1f)
        }

    private fun dp(value: Int): Int = SymetorUiKit.dp(context, value)
}
