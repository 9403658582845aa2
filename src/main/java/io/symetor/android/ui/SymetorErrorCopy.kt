/*
 * Pairs an error's title, message and action string resources with retry and website flags.
 */
package io.symetor.android.ui

import androidx.annotation.StringRes

data class SymetorErrorCopy(
    @StringRes val titleRes: Int,
    @StringRes val messageRes: Int,
    @StringRes val actionRes: Int,
    val opensWebsite: Boolean = false,
    val showsRetry: Boolean = true,
)
