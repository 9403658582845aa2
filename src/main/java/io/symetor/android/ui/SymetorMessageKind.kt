/*
 * Enumerates the kinds of status message the UI can show.
 */
package io.symetor.android.ui

enum class SymetorMessageKind { CONNECTING, CONNECTED_EMPTY, CONNECTED_SUCCESS, FAILED, EXPLANATION, EMPTY }
