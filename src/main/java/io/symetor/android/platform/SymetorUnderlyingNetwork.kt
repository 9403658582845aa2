/*
 * Describes one candidate underlying network; key joins the transport name, interface name and
 * index, for example WIFI:wlan0:3.
 */
package io.symetor.android.platform

data class SymetorUnderlyingNetwork(
    val transport: SymetorUnderlyingTransport,
    val interfaceName: String,
    val interfaceIndex: Int,
    val validated: Boolean,
    val metered: Boolean,
) {
    val key: String
        get() = "${transport.name}:$interfaceName:$interfaceIndex"
}
