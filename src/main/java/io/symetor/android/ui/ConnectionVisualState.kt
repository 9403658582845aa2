/*
 * Lists the four connection states the avatar can be drawn in.
 */
package io.symetor.android.ui

enum class ConnectionVisualState {
    DISCONNECTED, CONNECTING, CONNECTED, FAILED
}
