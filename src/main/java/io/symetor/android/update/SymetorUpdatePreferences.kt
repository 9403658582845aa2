/*
 * Persists the auto-check switch, the last auto-check time and the last prompted version code in a
 * private SharedPreferences file. Unset values fall back to the policy's enabled default, 0 and 0.
 */
package io.symetor.android.update

import android.content.Context
import android.content.SharedPreferences

class SymetorUpdatePreferences(context: Context) {
    /**
     * Uses the application context, so holding this object does not keep an activity alive.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var autoCheckEnabled: Boolean
        get() = preferences.getBoolean(KEY_AUTO_CHECK_ENABLED, SymetorUpdatePolicy.AUTO_CHECK_ENABLED_DEFAULT)
        set(value) {
            // apply() writes asynchronously: reads see the new value at once, but it may not be on
            // disk yet.
            preferences.edit().putBoolean(KEY_AUTO_CHECK_ENABLED, value).apply()
        }

    var lastAutoCheckEpochMs: Long
        get() = preferences.getLong(KEY_LAST_AUTO_CHECK_MS, 0L)
        set(value) {
            preferences.edit().putLong(KEY_LAST_AUTO_CHECK_MS, value).apply()
        }

    var lastPromptedVersionCode: Int
        get() = preferences.getInt(KEY_LAST_PROMPTED_CODE, 0)
        set(value) {
            preferences.edit().putInt(KEY_LAST_PROMPTED_CODE, value).apply()
        }

    private companion object {
        const val PREFERENCES_NAME = "symetor.ui.update"
        const val KEY_AUTO_CHECK_ENABLED = "symetor.update.autoCheckEnabled"
        const val KEY_LAST_AUTO_CHECK_MS = "symetor.update.lastAutoCheckEpochMs"
        const val KEY_LAST_PROMPTED_CODE = "symetor.update.lastPromptedVersionCode"
    }
}
