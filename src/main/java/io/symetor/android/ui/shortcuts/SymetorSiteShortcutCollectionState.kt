/*
 * Three states; UNINITIALIZED is kept distinct from an INITIALIZED_EMPTY collection.
 */
package io.symetor.android.ui.shortcuts

enum class SymetorSiteShortcutCollectionState { UNINITIALIZED, INITIALIZED_NONEMPTY, INITIALIZED_EMPTY }
