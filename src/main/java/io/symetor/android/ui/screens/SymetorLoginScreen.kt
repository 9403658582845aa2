/*
 * Builds a login form in code: a scrolling column with a logo, a title, email and password fields,
 * a sign-in button, a website link, error text and a legal note. The host listens through onSignIn
 * and onOpenWebsite and pushes state back through render. Render enables or disables the controls,
 * swaps the button label while busy and shows the first available error message. Password
 * visibility is local state flipped by the trailing icon, and the bottom padding follows the soft
 * keyboard inset so the form can scroll clear of it.
 */
package io.symetor.android.ui.screens

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.symetor.android.R
import io.symetor.android.ui.SymetorErrorPresentation
import io.symetor.android.ui.SymetorIconRegistry
import io.symetor.android.ui.SymetorIconSpec
import io.symetor.android.ui.SymetorUiState
import io.symetor.android.ui.components.SymetorIconView
import io.symetor.android.ui.components.SymetorUiKit

class SymetorLoginScreen @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    var onOpenWebsite: (() -> Unit)? = null
    /**
     * Receives the trimmed email and the untrimmed password; when null, a click still clears the
     * password field.
     */
    var onSignIn: ((String, String) -> Unit)? = null

    private val content = LinearLayout(context)
    private val emailInput = EditText(context)
    private val passwordInput = EditText(context)
    private val passwordToggle = SymetorIconView(context)
    private val signInButton = Button(context)
    private val websiteButton = TextView(context)
    private val errorView = TextView(context)
    /**
     * Starts false to match the initial password input type and the hidden icon; only
     * togglePasswordVisibility flips it.
     */
    private var passwordVisible = false

    init {
        orientation = VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.symetor_surface))

        content.orientation = VERTICAL
        // isFillViewport stretches content to at least the viewport height, so a short form still
        // fills the screen.
        addView(ScrollView(context).apply {
            isFillViewport = true
            addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Sets the padding before any insets are dispatched, so the layout is padded even if the
        // listener never fires.
        applyContentPadding(0)
        // Keep the form reachable above the soft keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            applyContentPadding(insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
            // Returns the insets as received rather than a consumed copy, so they still reach
            // child views.
            insets
        }

        val logo = ImageView(context).apply {
            setImageResource(R.drawable.symetor_mark_red)
            contentDescription = context.getString(R.string.brand_mark)
        }
        content.addView(logo, LayoutParams(dp(72), dp(72)).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })

        content.addView(TextView(context).apply {
            setText(R.string.login_title)
            textSize = 24f
            typeface = Typeface.create(typeface, Typeface.BOLD)
            gravity = android.view.Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        }, fieldParams(18))

        content.addView(TextView(context).apply {
            setText(R.string.login_description)
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
        }, fieldParams(10))

        // The inputs get a transparent background and no padding because the row built by fieldRow
        // draws the field background and horizontal padding.
        emailInput.apply {
            hint = context.getString(R.string.login_email_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            isSingleLine = true
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
        }
        passwordInput.apply {
            hint = context.getString(R.string.login_password_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isSingleLine = true
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
        }

        content.addView(fieldLabel(R.string.login_label_email), fieldParams(28))
        // The email row uses an icon spec from the registry while the password row uses a drawable
        // resource; fieldRow handles both forms.
        content.addView(fieldRow(emailInput, leading = SymetorIconRegistry.EMAIL), fieldParams(6))

        content.addView(fieldLabel(R.string.login_label_password), fieldParams(16))
        content.addView(
            fieldRow(
                input = passwordInput,
                leadingRes = R.drawable.ic_symetor_lock,
                trailing = passwordToggle,
            ),
            fieldParams(6),
        )

        // The initial icon and the "show" description match passwordVisible being false;
        // togglePasswordVisibility keeps them in step afterwards.
        passwordToggle.apply {
            bind(SymetorIconRegistry.PASSWORD_HIDDEN, R.color.symetor_text_muted, 20)
            contentDescription = context.getString(R.string.login_password_show)
            isClickable = true
            isFocusable = true
            setOnClickListener { togglePasswordVisibility() }
        }

        signInButton.apply {
            setText(R.string.login_action_sign_in)
            setBackgroundResource(R.drawable.bg_primary_button)
            setTextColor(ContextCompat.getColor(context, R.color.symetor_on_brand))
            setOnClickListener {
                // Both values are Strings read before the field is cleared, so clearing does not
                // change what the callback received.
                onSignIn?.invoke(emailInput.text.toString().trim(), passwordInput.text.toString())
                passwordInput.setText("")
            }
        }
        content.addView(signInButton, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply {
            topMargin = dp(24)
        })

        websiteButton.apply {
            setText(R.string.login_no_account)
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
            setPadding(dp(8), dp(16), dp(8), dp(8))
            setOnClickListener { onOpenWebsite?.invoke() }
        }
        content.addView(websiteButton)

        errorView.apply {
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
        }
        content.addView(errorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
        })

        content.addView(TextView(context).apply {
            setText(R.string.login_legal)
            textSize = 12f
            gravity = android.view.Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
        }, fieldParams(18))
    }

    private fun applyContentPadding(imeBottom: Int) {
        // dp() converts the fixed sizes, and imeBottom is added as a raw pixel count; if dp(24)
        // yields 72 and the keyboard inset is 800, the bottom padding is 872, returning to 72 when
        // the inset drops to 0.
        content.setPadding(dp(24), dp(40), dp(24), dp(24) + imeBottom)
    }

    private fun fieldLabel(textRes: Int) = TextView(context).apply {
        setText(textRes)
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
    }

    /**
     * Lays out an optional leading icon, the input stretched across the remaining width, and an
     * optional trailing view; if both leading and leadingRes are given, only leading is used.
     */
    private fun fieldRow(
        input: EditText,
        leading: SymetorIconSpec? = null,
        trailing: SymetorIconView? = null,
        leadingRes: Int? = null,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.bg_field)
        setPadding(dp(12), 0, dp(12), 0)
        minimumHeight = dp(48)
        if (leading != null) {
            val icon = SymetorIconView(context).apply {
                bind(leading, R.color.symetor_text_muted, 18)
                contentDescription = null
            }
            addView(icon, LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(10) })
        } else if (leadingRes != null) {
            val icon = ImageView(context).apply {
                setImageResource(leadingRes)
                setColorFilter(ContextCompat.getColor(context, R.color.symetor_text_muted), PorterDuff.Mode.SRC_IN)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = null
            }
            addView(icon, LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(10) })
        }
        // Zero width with weight 1 gives the input all the width the icons leave free.
        addView(input, LayoutParams(0, dp(48), 1f))
        if (trailing != null) {
            addView(trailing, LayoutParams(dp(32), dp(32)).apply { marginStart = dp(6) })
        }
    }

    /**
     * Flips the flag and then updates the input type, icon and accessibility description together,
     * so all three always describe the same state.
     */
    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        passwordInput.inputType = if (passwordVisible) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        passwordToggle.bind(
            if (passwordVisible) SymetorIconRegistry.PASSWORD_VISIBLE else SymetorIconRegistry.PASSWORD_HIDDEN,
            R.color.symetor_text_muted,
            20,
        )
        passwordToggle.contentDescription = context.getString(
            if (passwordVisible) R.string.login_password_hide else R.string.login_password_show,
        )
    }

    /**
     * While busy, all three controls are disabled; once signed in, the fields stay disabled but
     * the button re-enables when busy clears, e.g. busy=false and signedIn=true leaves only the
     * button usable.
     */
    fun render(state: SymetorUiState) {
        val busy = state.busy
        emailInput.isEnabled = !busy && !state.signedIn
        passwordInput.isEnabled = !busy && !state.signedIn
        signInButton.isEnabled = !busy
        signInButton.text = context.getString(
            if (busy) R.string.login_busy else R.string.login_action_sign_in,
        )
        // A direct state error takes precedence over the session error code; a code for which
        // present returns null is dropped, leaving null when neither gives a message.
        val messageRes = listOfNotNull(
            state.error?.messageRes,
            state.session.errorCode?.let { SymetorErrorPresentation.present(it)?.messageRes },
        ).firstOrNull()
        // With no message the text becomes empty, which clears any earlier error.
        errorView.text = messageRes?.let(context::getString).orEmpty()
    }

    /**
     * Full width and wrapped height, with a top margin in dp that sets the gap above each form
     * element.
     */
    private fun fieldParams(topDp: Int) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(topDp)
    }

    private fun dp(value: Int): Int = SymetorUiKit.dp(context, value)
}
