// Stand-in for the device's networks, which Robolectric lacks: ConnectivityManager shows an
// underlying non-VPN network on a real interface of this machine (other than lo) and, while the app
// holds a VPN interface, the app's VPN network (owner uid = the app). Callbacks hear of the
// networks that satisfy their request, on registration and as networks come and go. Lookups and
// connections on any of these networks go through the JVM's own, so they reach this machine.
package io.symetor.stubs.vpn

import android.app.Application
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.net.URLConnection
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

@Implements(ConnectivityManager::class)
class ConnectivityStandIn : ShadowConnectivityManager() {
    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: NetworkCallback) {
        super.registerNetworkCallback(request, callback)
        DeviceNetworks.register(request, callback, null)
    }

    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: NetworkCallback, handler: Handler?) {
        super.registerNetworkCallback(request, callback, handler)
        DeviceNetworks.register(request, callback, handler)
    }

    @Implementation
    override fun unregisterNetworkCallback(callback: NetworkCallback) {
        super.unregisterNetworkCallback(callback)
        DeviceNetworks.unregister(callback)
    }

    @Implementation
    override fun getNetworkCapabilities(network: Network?): NetworkCapabilities? =
        network?.let { DeviceNetworks.capabilities(it) } ?: super.getNetworkCapabilities(network)

    @Implementation
    override fun getLinkProperties(network: Network?): LinkProperties? =
        network?.let { DeviceNetworks.linkProperties(it) } ?: super.getLinkProperties(network)
}

@Implements(Network::class)
class NetworkStandIn : ShadowNetwork() {
    /**
     * Resolves the name through the JVM's resolver, ignoring which network this is; on Android the
     * lookup is made on this network only.
     */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    /**
     * Opens an ordinary JVM connection that is not bound to this network, unlike Android, which
     * sends the connection's traffic over this network.
     */
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}

/** The device's networks for the current application; a new application starts afresh. */
internal object DeviceNetworks {
    private class Entry(val caps: NetworkCapabilities, val props: LinkProperties)
    private class Registration(val request: NetworkRequest, val handler: Handler)

    private val networks = LinkedHashMap<Network, Entry>()
    private val callbacks = LinkedHashMap<NetworkCallback, Registration>()
    private var application: Application? = null
    private var nextNetId = 100

    @Synchronized
    fun register(request: NetworkRequest, callback: NetworkCallback, handler: Handler?) {
        current()
        // Callbacks registered without a handler are posted to the main looper here, whereas
        // Android delivers them on its own connectivity thread.
        val registration = Registration(request, handler ?: Handler(Looper.getMainLooper()))
        callbacks[callback] = registration
        networks.forEach { (network, entry) -> announce(callback, registration, network, entry) }
    }

    @Synchronized
    fun unregister(callback: NetworkCallback) {
        callbacks.remove(callback)
    }

    @Synchronized
    fun capabilities(network: Network): NetworkCapabilities? = current()[network]?.caps

    @Synchronized
    fun linkProperties(network: Network): LinkProperties? = current()[network]?.props

    @Synchronized
    fun addVpn(): Network {
        val uid = Process.myUid()
        val caps = capabilities(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .setOwnerUid(uid)
            .setAdministratorUids(intArrayOf(uid))
            .build()
        return add(Entry(caps, LinkProperties().apply { interfaceName = "tun0" }))
    }

    @Synchronized
    fun remove(network: Network) {
        val entry = current().remove(network) ?: return
        callbacks.forEach { (callback, registration) ->
            if (registration.request.canBeSatisfiedBy(entry.caps)) {
                registration.handler.post { callback.onLost(network) }
            }
        }
    }

    private fun current(): MutableMap<Network, Entry> {
        val app = RuntimeEnvironment.getApplication()
        if (app !== application) {
            application = app
            networks.clear()
            callbacks.clear()
            val caps = capabilities(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            add(Entry(caps, LinkProperties().apply { interfaceName = uplinkInterface() }))
        }
        return networks
    }

    private fun add(entry: Entry): Network {
        val network = ShadowNetwork.newInstance(nextNetId++)
        current()[network] = entry
        callbacks.forEach { (callback, registration) -> announce(callback, registration, network, entry) }
        return network
    }

    private fun announce(callback: NetworkCallback, registration: Registration, network: Network, entry: Entry) {
        if (!registration.request.canBeSatisfiedBy(entry.caps)) return
        registration.handler.post {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, entry.caps)
            callback.onLinkPropertiesChanged(network, entry.props)
        }
    }

    private fun capabilities(transport: Int): NetworkCapabilities.Builder =
        NetworkCapabilities.Builder()
            .addTransportType(transport)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    /** A real interface of this machine other than lo, preferring one that is up. */
    private fun uplinkInterface(): String =
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { !it.isLoopback && it.name != "lo" }
            .sortedByDescending { it.isUp }
            .first().name
}
