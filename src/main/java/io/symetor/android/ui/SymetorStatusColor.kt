/*
 * Status colors: three named hues plus a separate FAILURE value.
 */
package io.symetor.android.ui

enum class SymetorStatusColor {
    RED,
    GREEN,
    BLUE,
    FAILURE,
}
