/*
 * Hands a fixed list of network interfaces to libbox one at a time through a forward-only cursor.
 */
package io.symetor.android.platform

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

internal class SymetorNetworkInterfaceIterator(
    private val values: List<NetworkInterface>,
) : NetworkInterfaceIterator {
    private var position = 0

    override fun hasNext(): Boolean = position < values.size

    /**
     * Once position equals values.size this throws IndexOutOfBoundsException, so callers check
     * hasNext first.
     */
    override fun next(): NetworkInterface = values[position++]
}
