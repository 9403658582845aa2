/*
 * Builds, entirely in code, a vertical settings panel. It shows the installed version name and
 * version code, a tappable update-check row, an auto-check switch, a status line and a website
 * button. User actions are not handled here: each is forwarded through a nullable callback
 * property, so a tap does nothing until the host assigns the matching callback. The host then
 * drives the update row through the show methods. bindAutoCheck sets the switch from saved state
 * without echoing it back through onAutoCheckChanged.
 */
package io.symetor.android.ui.screens

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import io.symetor.android.R
import io.symetor.android.ui.SymetorIconRegistry
import io.symetor.android.ui.SymetorUiState
import io.symetor.android.ui.components.SymetorUiKit

/**
 * Settings screen. Covers application version, updates,
 * and the automatic-check switch.
 */
class SymetorSettingsScreen @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * The click lambdas read these properties only when a click happens, so they can be assigned
     * at any time after construction.
     */
    var onBack: (() -> Unit)? = null
    var onCheckForUpdate: (() -> Unit)? = null
    var onAutoCheckChanged: ((Boolean) -> Unit)? = null
    var onOpenWebsite: (() -> Unit)? = null

    /**
     * Right-hand cell of the update row. It shows CHECK_GLYPH when idle and the running text while
     * a check is in progress.
     */
    private val updateStateValue: TextView = TextView(context)
    /**
     * Result line under the switch. Each show method overwrites it, and it is cleared while idle
     * or checking.
     */
    private val updateStatus: TextView = TextView(context)
    private val autoUpdateSwitch: Switch = Switch(context)
    /**
     * Kept as a field so the show methods can enable or disable the whole tappable row.
     */
    private val updateRow: LinearLayout = LinearLayout(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.symetor_surface))
        setPadding(dp(20), dp(16), dp(20), dp(20))

        // Chrome: back button plus title.
        addView(SymetorUiKit.row(context).apply {
            addView(SymetorUiKit.iconButton(context, SymetorIconRegistry.BACK, context.getString(R.string.nav_back), 22, mirrored = true) { onBack?.invoke() })
        })
        addView(TextView(context).apply {
            setText(R.string.settings_title)
            textSize = 22f
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        addView(TextView(context).apply {
            setText(R.string.settings_section_updates)
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })

        // App version (data), as installed.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        // The package info is read for this app's own package with no extra flags. A null
        // versionName becomes an empty string through orEmpty before formatting.
        addView(labelValueRow(
            R.string.settings_current_version,
            context.getString(R.string.settings_app_version_value, installed.versionName.orEmpty()),
        ), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        addView(TextView(context).apply {
            // PackageInfoCompat.getLongVersionCode returns the version code as a Long on all API
            // levels, which is why it is used instead of the deprecated int field.
            text = context.getString(R.string.settings_version_code_format, PackageInfoCompat.getLongVersionCode(installed))
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })

        // Check now.
        updateRow.orientation = HORIZONTAL
        updateRow.gravity = Gravity.CENTER_VERTICAL
        // A plain LinearLayout is not clickable by default, so these flags let the row take taps
        // and keyboard focus like a button.
        updateRow.isClickable = true
        updateRow.isFocusable = true
        updateRow.setPadding(0, dp(8), 0, dp(8))
        updateRow.addView(TextView(context).apply {
            setText(R.string.settings_check_update)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        updateStateValue.text = CHECK_GLYPH
        updateStateValue.textSize = 14f
        updateStateValue.gravity = Gravity.END
        updateStateValue.setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
        updateRow.addView(updateStateValue)
        // A disabled view does not perform clicks, so while showUpdateChecking has disabled the
        // row, repeated taps never reach onCheckForUpdate.
        updateRow.setOnClickListener { onCheckForUpdate?.invoke() }
        addView(updateRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        // Automatic check.
        val switchRow = SymetorUiKit.row(context)
        switchRow.addView(TextView(context).apply {
            setText(R.string.settings_auto_update_check)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // This lambda is duplicated in bindAutoCheck. Both copies must stay identical, or the
        // switch will behave differently after the first bind.
        autoUpdateSwitch.setOnCheckedChangeListener { _, isChecked -> onAutoCheckChanged?.invoke(isChecked) }
        switchRow.addView(autoUpdateSwitch)
        addView(switchRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })

        updateStatus.textSize = 14f
        updateStatus.setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
        addView(updateStatus, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        addView(TextView(context).apply {
            setText(R.string.settings_product_note)
            textSize = 14f
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

        addView(Button(context).apply {
            setText(R.string.settings_action_website)
            setBackgroundResource(R.drawable.bg_ghost_button)
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
            setOnClickListener { onOpenWebsite?.invoke() }
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(20) })
    }

    /** Reflect the saved auto-check preference without firing the change callback. */
    fun bindAutoCheck(enabled: Boolean) {
        // Setting isChecked with a listener attached fires it whenever the state changes.
        // Detaching first keeps a restored preference from being reported as a user change.
        autoUpdateSwitch.setOnCheckedChangeListener(null)
        autoUpdateSwitch.isChecked = enabled
        autoUpdateSwitch.setOnCheckedChangeListener { _, isChecked -> onAutoCheckChanged?.invoke(isChecked) }
    }

    /**
     * Every show method sets all three pieces: enabled state, glyph and status. The result
     * therefore never depends on which show method ran before.
     */
    fun showUpdateIdle() {
        updateRow.isEnabled = true
        updateStateValue.text = CHECK_GLYPH
        updateStatus.text = ""
    }

    fun showUpdateChecking() {
        // The row is disabled here and re-enabled by each of the other three show methods, so the
        // host must call one of them when the check ends.
        updateRow.isEnabled = false
        updateStateValue.setText(R.string.settings_check_update_running)
        updateStatus.text = ""
    }

    fun showUpdateUpToDate(currentVersionName: String) {
        updateRow.isEnabled = true
        updateStateValue.text = CHECK_GLYPH
        // The version name is passed in by the caller rather than read from the installed package
        // as in the version row.
        updateStatus.text = context.getString(R.string.update_up_to_date_format, currentVersionName)
    }

    fun showUpdateFailed() {
        updateRow.isEnabled = true
        updateStateValue.text = CHECK_GLYPH
        updateStatus.setText(R.string.update_check_failed)
    }

    /** Does nothing; update info comes in through the show and bind methods. */
    fun render(state: SymetorUiState) {
    }

    /**
     * The label gets weight 1 with zero width, so it takes all leftover space and pushes the value
     * text to the right edge.
     */
    private fun labelValueRow(labelRes: Int, value: String): LinearLayout =
        SymetorUiKit.row(context).apply {
            addView(TextView(context).apply { setText(labelRes); textSize = 14f; setTextColor(ContextCompat.getColor(context, R.color.symetor_text)) },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply { text = value; textSize = 14f; gravity = Gravity.END; setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted)) })
        }

    /**
     * Converts dp to pixels through SymetorUiKit, using this view's context.
     */
    private fun dp(value: Int): Int = SymetorUiKit.dp(context, value)

    private companion object {
        // The idle marker at the right end of the update row, restored by every show method except
        // showUpdateChecking.
        const val CHECK_GLYPH = ">"
    }
}
