/*
 * Shows the account name, plan, plan state and expiry as label-value rows under a back control,
 * followed by two website actions and a sign-out button with a hint. The constructor builds the
 * whole tree once. render only rewrites the retained value views from a SymetorUiState, so it can
 * be called repeatedly without adding views. User actions go out through three nullable callbacks
 * that are read at click time, so they may be assigned after construction; a callback left null
 * makes its tap do nothing.
 */
package io.symetor.android.ui.screens

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.symetor.android.R
import io.symetor.android.ui.SymetorIconRegistry
import io.symetor.android.ui.SymetorUiState
import io.symetor.android.ui.components.SymetorUiKit

/**
 * Account/subscription screen with an inline back control, website actions
 * and a sign-out button.
 */
class SymetorAccountScreen @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    var onBack: (() -> Unit)? = null
    var onOpenWebsite: (() -> Unit)? = null
    var onSignOut: (() -> Unit)? = null

    private val nameValue = TextView(context)
    private val planValue = TextView(context)
    private val planStateValue = TextView(context)
    private val expiryValue = TextView(context)
    private val signOutHint = TextView(context)
    private val signOutButton = Button(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.symetor_surface))
        setPadding(dp(20), dp(16), dp(20), dp(20))

        addView(SymetorUiKit.row(context).apply {
            // 22dp back icon with mirrored set to true; the lambda reads onBack only when tapped.
            addView(SymetorUiKit.iconButton(context, SymetorIconRegistry.BACK, context.getString(R.string.nav_back), 22, R.color.symetor_text, true) { onBack?.invoke() })
        })

        addView(sectionTitle(R.string.account_title, 22f))
        addView(sectionTitle(R.string.account_section_subscription, 15f))
        // Each row takes a retained value TextView, so render only changes text; a value view can
        // sit in just one row.
        addView(labelValueRow(R.string.account_fallback_name, nameValue))
        addView(labelValueRow(R.string.account_plan_state, planStateValue))
        addView(labelValueRow(R.string.account_expiry_label, expiryValue))
        addView(labelValueRow(R.string.account_section_subscription, planValue))

        // Both buttons call the same onOpenWebsite callback.
        val manage = actionButton(R.string.account_action_manage) { onOpenWebsite?.invoke() }
        val website = actionButton(R.string.account_action_website) { onOpenWebsite?.invoke() }
        addView(manage, actionParams())
        addView(website, actionParams())

        signOutHint.apply {
            setText(R.string.account_sign_out_blocked)
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
            // Starts hidden; render sets its visibility from the sign-out button's enabled state.
            visibility = View.GONE
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(16)
            }
        }
        addView(signOutHint)
        signOutButton.apply {
            setText(R.string.account_action_sign_out)
            setBackgroundResource(R.drawable.bg_ghost_button)
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
            setOnClickListener { onSignOut?.invoke() }
        }
        addView(signOutButton, actionParams())
    }

    fun render(state: SymetorUiState) {
        // A null name or plan shows a placeholder string instead of an empty row.
        nameValue.text = state.accountName ?: context.getString(R.string.account_fallback_name)
        planValue.text = state.planName ?: context.getString(R.string.account_plan_fallback)
        // Order matters: eligible == true wins over an expired date, and any other eligibility
        // without expiry falls to unavailable, e.g. eligible=null with expiryExpired=true shows
        // expired.
        planStateValue.text = when {
            state.session.eligible == true -> context.getString(R.string.account_plan_active)
            state.expiryExpired -> context.getString(R.string.account_plan_expired)
            else -> context.getString(R.string.account_plan_unavailable)
        }
        val accountStatusRes = state.accountStatusRes
        // An explicit status resource overrides any date; otherwise a missing label shows the
        // unknown text, an expired label is formatted into the expired string, and a current label
        // is shown as is.
        expiryValue.text = when {
            accountStatusRes != null -> context.getString(accountStatusRes)
            state.expiryLabel == null -> context.getString(R.string.expiry_unknown)
            state.expiryExpired -> context.getString(R.string.expiry_expired_format, state.expiryLabel)
            else -> state.expiryLabel
        }
        // The hint is shown only while sign-out is disabled.
        signOutButton.isEnabled = state.canSignOut && !state.busy
        signOutHint.visibility = if (signOutButton.isEnabled) View.GONE else View.VISIBLE
    }

    private fun sectionTitle(resId: Int, sizeSp: Float) = SymetorUiKit.text(context, sizeSp, R.color.symetor_text).apply {
        setText(resId)
        setPadding(0, dp(10), 0, dp(4))
    }

    private fun labelValueRow(labelRes: Int, value: TextView) = SymetorUiKit.row(context).apply {
        // Zero width with weight 1 gives the label the leftover space, pushing the end-aligned
        // value to the right edge.
        addView(SymetorUiKit.text(context, 14f, R.color.symetor_text_muted).apply { setText(labelRes) }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        value.apply {
            textSize = 14f
            gravity = Gravity.END
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        }
        addView(value)
        minimumHeight = dp(36)
    }

    private fun actionButton(labelRes: Int, onClick: () -> Unit) = Button(context).apply {
        setText(labelRes)
        setBackgroundResource(R.drawable.bg_ghost_button)
        setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        setOnClickListener { onClick() }
    }

    /**
     * Full width and 48dp tall with 10dp above, so each action meets the shared touch target.
     */
    private fun actionParams() = LayoutParams(LayoutParams.MATCH_PARENT, dp(SymetorUiKit.TOUCH_TARGET_DP)).apply {
        topMargin = dp(10)
    }

    private fun dp(value: Int) = SymetorUiKit.dp(context, value)
}
