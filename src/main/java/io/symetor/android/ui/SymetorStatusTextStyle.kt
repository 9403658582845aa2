/*
 * Status text sizing: font size and line height in sp, plus a maximum line count.
 */
package io.symetor.android.ui

data class SymetorStatusTextStyle(
    val textSizeSp: Float,
    val maxLines: Int,
    val lineHeightSp: Int,
)
