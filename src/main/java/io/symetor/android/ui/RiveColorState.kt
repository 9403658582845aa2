package io.symetor.android.ui

import io.symetor.android.R

/**
 * Stable Rive numeric state contract:
 *  0 = default, 1 = smart_connected, 2 = global_connected, 3 = failed.
 *
 * Each state carries the color resource used for the avatar body.
 */
enum class RiveColorState(val value: Int, val colorToken: Int) {
    /**
     * Keep these numbers fixed, because the Rive state contract above relies on them.
     */
    DEFAULT(0, R.color.symetor_body_default),
    SMART_CONNECTED(1, R.color.symetor_body_smart_connected),
    GLOBAL_CONNECTED(2, R.color.symetor_body_global_connected),
    FAILED(3, R.color.symetor_body_failed)
}
