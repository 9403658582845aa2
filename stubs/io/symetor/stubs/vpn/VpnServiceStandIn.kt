// Stand-in for the device's VPN service support, which Robolectric lacks: protect() succeeds, the
// Builder takes addresses, routes and DNS servers as strings (their parsing is Android-only) and
// establish() hands out an interface (a pipe) and brings up the app's VPN network until the
// interface is closed.
package io.symetor.stubs.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class VpnServiceStandIn : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: Int): Boolean = true
}

@Implements(VpnService.Builder::class)
class VpnBuilderStandIn {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        pipe[1].close()
        val network = DeviceNetworks.addVpn()
        return object : ParcelFileDescriptor(pipe[0]) {
            override fun close() {
                super.close()
                DeviceNetworks.remove(network)
            }
        }
    }
}
