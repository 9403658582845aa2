/*
 * Defines one icon spec per UI role. Each spec pairs a semantic name and a windowsIconName with
 * the Android drawable and a stroke width. The distinct specs are exposed as a list.
 */
package io.symetor.android.ui

import io.symetor.android.R

object SymetorIconRegistry {
    val EXPIRY_FORWARD = SymetorIconSpec("expiry-forward", "move-right", R.drawable.ic_symetor_move_right, 3)
    /**
     * BACK is the same instance as EXPIRY_FORWARD, so both roles share one drawable and stroke
     * width.
     */
    val BACK = EXPIRY_FORWARD
    val DIAGNOSTICS = SymetorIconSpec("diagnostics", "brain-circuit", R.drawable.ic_symetor_brain_circuit, 3)
    val DIAGNOSTICS_ENTRY = SymetorIconSpec("diagnostics-entry", "file-scan", R.drawable.ic_symetor_file_scan, 2)
    val ACCOUNT = SymetorIconSpec("account", "user", R.drawable.ic_symetor_user, 3)
    val SETTINGS = SymetorIconSpec("settings", "settings", R.drawable.ic_symetor_settings, 3)
    val SMART = SymetorIconSpec("smart", "network", R.drawable.ic_symetor_network, 2)
    val GLOBAL = SymetorIconSpec("global", "monitor", R.drawable.ic_symetor_monitor, 2)
    val EMAIL = SymetorIconSpec("email", "mail", R.drawable.ic_symetor_mail, 3)
    val PASSWORD_VISIBLE = SymetorIconSpec("password-visible", "eye", R.drawable.ic_symetor_eye, 1)
    val PASSWORD_HIDDEN = SymetorIconSpec("password-hidden", "eye-closed", R.drawable.ic_symetor_eye_closed, 1)
    val ADD = SymetorIconSpec("add", "circle-fading-plus", R.drawable.ic_symetor_circle_fading_plus, 2)

    /**
     * Lists each distinct spec once; BACK is left out because it would duplicate EXPIRY_FORWARD. A
     * new list is built on every call.
     */
    fun all(): List<SymetorIconSpec> = listOf(
        EXPIRY_FORWARD,
        DIAGNOSTICS,
        DIAGNOSTICS_ENTRY,
        ACCOUNT,
        SETTINGS,
        SMART,
        GLOBAL,
        EMAIL,
        PASSWORD_VISIBLE,
        PASSWORD_HIDDEN,
        ADD
    )
}
