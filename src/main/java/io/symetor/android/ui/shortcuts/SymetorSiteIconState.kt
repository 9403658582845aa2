/*
 * Four icon states; unlike SymetorSiteIconKind, it adds LOADING and REAL_ICON.
 */
package io.symetor.android.ui.shortcuts

enum class SymetorSiteIconState { BUILTIN, LOADING, REAL_ICON, FALLBACK }
