/*
 * Value type pairing an icon's names with its drawable and stroke width.
 */
package io.symetor.android.ui

data class SymetorIconSpec(
    val semanticName: String,
    val windowsIconName: String,
    val drawableRes: Int,
    val strokeWidth: Int
)
