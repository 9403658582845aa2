/*
 * A vertical LinearLayout that builds a fixed diagnostics layout once in init and then repaints it
 * from a SymetorUiState on each render call. init creates the header, the status rows, the
 * site-icon row, the network rows and the technical text. It keeps each value TextView either as a
 * field or in rowValues, keyed by its label resource, so render can find it later. render turns
 * raw codes into localized text through statusText and SymetorErrorPresentation, and it pulls
 * site-icon evidence through the siteIconEvidence callback. The back and refresh buttons only
 * forward clicks to onBack and onRefresh.
 */
package io.symetor.android.ui.screens

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.symetor.android.R
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.ui.SymetorErrorPresentation
import io.symetor.android.ui.SymetorIconRegistry
import io.symetor.android.ui.SymetorUiProjection
import io.symetor.android.ui.SymetorUiState
import io.symetor.android.ui.components.SymetorUiKit
import io.symetor.android.ui.shortcuts.SymetorSiteIconEvidence

import java.util.Locale

/** Native diagnostics: VPN status, selected mode and technical copy. */
class SymetorDiagnosticsScreen @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Both callbacks are read when a click happens, not when the view is built, so a host may
     * assign them after construction. While a callback is null, its button click does nothing.
     */
    var onBack: (() -> Unit)? = null
    var onRefresh: (() -> Unit)? = null

    /**
     * This supplier is called on every render rather than cached. When it is unset, render uses
     * SymetorSiteIconEvidence.IDLE instead.
     */
    var siteIconEvidence: (() -> SymetorSiteIconEvidence)? = null

    private val modeValue = TextView(context)
    private val finalValue = TextView(context)
    private val failureValue = TextView(context)
    private val authStateValue = TextView(context)
    private val siteIconValue = TextView(context)
    /**
     * Maps a label string resource to its value view. Only the eight network rows are put here in
     * init, so a lookup with any other label id finds nothing and the update is silently skipped.
     */
    private val rowValues = LinkedHashMap<Int, TextView>()
    private val technicalValue = TextView(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.symetor_surface))
        setPadding(dp(20), dp(16), dp(20), dp(20))

        addView(
            SymetorUiKit.row(context).apply {
                addView(
                    SymetorUiKit.iconButton(
                        context = context,
                        spec = SymetorIconRegistry.BACK,
                        contentDescription = context.getString(R.string.nav_back),
                        sizeDp = 22,
                        mirrored = true,
                        onClick = { onBack?.invoke() }
                    )
                )
            }
        )

        addView(
            TextView(context).apply {
                setText(R.string.diagnostics_title)
                textSize = 22f
                setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
            },
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(8) }
        )

        addView(sectionTitle(R.string.diagnostics_section_status))
        addView(labelValueRow(R.string.diag_mode, modeValue))
        addView(labelValueRow(R.string.diagnostics_auth_state, authStateValue))
        addView(labelValueRow(R.string.diagnostics_final_state, finalValue))
        addView(labelValueRow(R.string.diagnostics_last_failure, failureValue))

        addView(sectionTitle(R.string.diag_site_icon))
        addView(labelValueRow(R.string.diag_site_icon, siteIconValue))

        addView(sectionTitle(R.string.diagnostics_section_network))
        // Each id here is both the row title and the key that render uses. A row added to this
        // list also needs a matching update in render, or its value stays blank.
        listOf(
            R.string.diag_vpn_network,
            R.string.diag_underlying,
            R.string.diag_tun,
            R.string.diag_protect,
            R.string.diag_dns,
            R.string.diag_control_plane,
            R.string.diag_local_dns,
            R.string.diag_smart_policy
        ).forEach { labelRes ->
            val value = TextView(context).apply {
                textSize = 14f
                gravity = Gravity.END
                setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
            }
            rowValues[labelRes] = value
            addView(labelValueRow(labelRes, value))
        }

        addView(sectionTitle(R.string.diagnostics_section_technical))
        // The technical text spans the full width, so a long joined code list can wrap.
        technicalValue.textSize = 12f
        technicalValue.setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
        addView(
            technicalValue,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(6)
            }
        )

        addView(
            Button(context).apply {
                setText(R.string.diagnostics_refresh)
                setBackgroundResource(R.drawable.bg_ghost_button)
                setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
                setOnClickListener { onRefresh?.invoke() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(20) }
        )
    }

    /**
     * Every call overwrites each value view, so repeated calls with newer states fully replace
     * what was shown before.
     */
    fun render(state: SymetorUiState) {
        val diagnostics = state.diagnostics
        // Used as an expression, so this when must cover every mode; adding a mode to
        // SymetorConnectionMode will not compile until it is handled here.
        modeValue.text = when (state.selectedMode) {
            SymetorConnectionMode.SMART -> context.getString(R.string.connection_mode_smart)
            SymetorConnectionMode.GLOBAL -> context.getString(R.string.connection_mode_global)
        }
        finalValue.text = context.getString(
            when (diagnostics.finalState) {
                SymetorUiProjection.FINAL_CONNECTED -> R.string.diag_final_connected
                SymetorUiProjection.FINAL_FAILED -> R.string.diag_final_failed
                else -> R.string.diag_final_pending
            }
        )
        // Falls back to the none text when there is no code, when present returns null, or when it
        // has no messageRes. So an unrecognized code is never shown raw in this row.
        failureValue.text = diagnostics.failureCauseCode?.let { code ->
            SymetorErrorPresentation.present(code)?.messageRes?.let { context.getString(it) }
        } ?: context.getString(R.string.diag_failure_none)

        // Uses the same lookup chain as the failure row, but its fallback is the normal-state
        // text.
        authStateValue.text = state.diagnostics.authDiagnosticCode?.let { code ->
            SymetorErrorPresentation.present(code)?.messageRes?.let { context.getString(it) }
        } ?: context.getString(R.string.diag_auth_state_normal)

        setRow(R.string.diag_vpn_network, diagnostics.vpnNetwork)
        setRow(R.string.diag_underlying, diagnostics.underlying)
        setRow(R.string.diag_tun, diagnostics.tun)
        // The protect row combines the mapped status with the success and failure counters, so it
        // skips setRow. The format string must accept these three arguments in this order.
        rowValues[R.string.diag_protect]?.text = context.getString(
            R.string.diag_protect_value_format,
            statusText(diagnostics.protect),
            diagnostics.protectSuccess,
            diagnostics.protectFailures
        )
        setRow(R.string.diag_dns, diagnostics.dnsProbe)
        setRow(R.string.diag_control_plane, diagnostics.healthProbe)
        setRow(R.string.diag_local_dns, diagnostics.localDns)
        setRow(R.string.diag_smart_policy, diagnostics.smartPolicy)

        val evidence = siteIconEvidence?.invoke() ?: SymetorSiteIconEvidence.IDLE
        // The four evidence fields are formatted as they are, without going through statusText.
        siteIconValue.text = context.getString(
            R.string.diag_site_icon_detail_format,
            evidence.state,
            evidence.origin,
            evidence.stage,
            evidence.result
        )

        // Keeps only the non-null codes, removes duplicates while keeping first-seen order, and
        // joins them with a middle dot. For example, null, "A", "A", "B" gives "A · B". If every
        // code is null, the result is an empty string.
        technicalValue.text = listOfNotNull(
            state.session.blockedCode,
            state.session.errorCode,
            diagnostics.failureCauseCode,
            diagnostics.finalState
        ).distinct().joinToString(" · ")
    }

    private fun setRow(labelRes: Int, raw: String) {
        rowValues[labelRes]?.text = statusText(raw)
    }

    /**
     * Matching is exact and case-sensitive, and several tokens collapse to one label: "PASS" and
     * "ACTIVE" both show the ready text. Any unknown token, such as "pass", is shown verbatim.
     */
    private fun statusText(raw: String): String = when (raw) {
        "NOT_RUN" -> context.getString(R.string.diag_state_not_run)
        "REGISTERED", "PASS", "READY", "ACTIVE" -> context.getString(R.string.diag_state_ready)
        "NOT_ESTABLISHED", "MISSING" -> context.getString(R.string.diag_state_missing)
        "N/A" -> context.getString(R.string.diag_state_not_applicable)
        "FAIL", "BLOCKED", "FAILED" -> context.getString(R.string.diag_state_failed)
        else -> raw
    }

    /**
     * The top padding sets each section apart from the rows above it.
     */
    private fun sectionTitle(resId: Int) = TextView(context).apply {
        setText(resId)
        textSize = 15f
        setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        setPadding(0, dp(18), 0, dp(4))
    }

    /**
     * The label has width 0 and weight 1, so it takes whatever width the value view leaves over.
     * This pushes the value to the row's end edge.
     */
    private fun labelValueRow(labelRes: Int, value: TextView) = SymetorUiKit.row(context).apply {
        addView(
            TextView(context).apply {
                setText(labelRes)
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
            },
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        )
        addView(value)
    }

    private fun dp(value: Int): Int = SymetorUiKit.dp(context, value)

    /**
     * Locale.US keeps the decimal separator a dot on every device, so 2.25f gives "2.3dp".
     */
    private fun formatDp(value: Float): String =
        String.format(Locale.US, "%.1fdp", value)
}
