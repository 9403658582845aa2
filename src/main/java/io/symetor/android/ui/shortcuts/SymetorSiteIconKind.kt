/*
 * Enumerates three icon kinds; the codec stores each one by its name.
 */
package io.symetor.android.ui.shortcuts

enum class SymetorSiteIconKind { BUILTIN, CACHE, FALLBACK }
