/*
 * Gives the current underlying network, or null when there is none, and its transport kind.
 */
package io.symetor.android.platform

import android.net.Network

interface SymetorUnderlyingNetworkAccess {
    fun currentUnderlyingNetwork(): Network?
    fun currentUnderlyingTransport(): SymetorUnderlyingTransport
}
