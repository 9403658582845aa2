/*
 * Tracks the device's non-VPN, internet-capable networks through a ConnectivityManager callback,
 * picks one as the uplink, and exposes it along with a snapshot of the system's interfaces. Each
 * callback event rebuilds one candidate entry through describe and dnsServersOf. publish then asks
 * SymetorUnderlyingNetworkSelection to choose among the candidates, stores the choice in volatile
 * fields, and reports it to telemetry and to the caller's onUpdate. The accessors and interfaces()
 * only read those fields, so they return null, NONE or untagged data until a callback has
 * published.
 */
package io.symetor.android.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.symetor.android.core.SymetorNetSyntax
import java.net.InterfaceAddress
import java.net.NetworkInterface

class SymetorNetworkMonitor(
    private val context: Context,
    private val telemetry: SymetorDataPlaneTelemetry? = null,
) : SymetorUnderlyingNetworkAccess {

    /**
     * Written by publish and read from any thread. The two fields are assigned one after the
     * other, not as a single unit.
     */
    @Volatile
    private var underlying: SymetorUnderlyingNetwork? = null
    @Volatile
    private var underlyingNetwork: Network? = null

    /**
     * Looked up on every access. A null result makes each caller return null or an empty list.
     */
    private val connectivity: ConnectivityManager?
        get() = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Returns the registered callback so the caller can later pass it to unregister, or null if
     * there is no ConnectivityManager or registration throws. The two maps are private to this
     * registration, but every registration writes the same volatile fields.
     */
    fun registerUnderlyingNetworkCallback(
        onUpdate: (SymetorUnderlyingNetwork?) -> Unit,
    ): ConnectivityManager.NetworkCallback? {
        val cm = connectivity ?: return null
        // Iteration follows first insertion, and re-adding an existing network keeps its place, so
        // choose sees networks in the order they first appeared.
        val candidates = LinkedHashMap<Network, SymetorUnderlyingNetwork>()
        // Keyed by interface name. onLost does not remove entries here; publish only looks up the
        // chosen network's name.
        val dnsByInterface = LinkedHashMap<String, List<String>>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = refresh(candidates, dnsByInterface, onUpdate, network)
            // The lost network is dropped without calling describe, and publish may then pick
            // another candidate or null.
            override fun onLost(network: Network) {
                candidates.remove(network)
                publish(candidates, onUpdate, dnsByInterface)
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                refresh(candidates, dnsByInterface, onUpdate, network)
            override fun onLinkPropertiesChanged(network: Network, props: LinkProperties) =
                refresh(candidates, dnsByInterface, onUpdate, network)
        }
        // describe re-checks these capabilities and also rejects TRANSPORT_VPN, because
        // capability-change events re-run it on networks already matched.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        return runCatching {
            cm.registerNetworkCallback(request, callback)
            callback
        }.getOrNull()
    }

    fun unregister(callback: ConnectivityManager.NetworkCallback) {
        runCatching { connectivity?.unregisterNetworkCallback(callback) }
    }

    /**
     * Re-queries the network instead of using the caps or props the event delivered. A null from
     * describe removes the network from the candidates.
     */
    private fun refresh(
        candidates: MutableMap<Network, SymetorUnderlyingNetwork>,
        dnsByInterface: MutableMap<String, List<String>>,
        onUpdate: (SymetorUnderlyingNetwork?) -> Unit,
        network: Network,
    ) {
        val properties = describe(network)
        if (properties == null) {
            candidates.remove(network)
        } else {
            candidates[network] = properties
            // Replaces any earlier DNS list stored for the same interface name.
            dnsByInterface[properties.interfaceName] = dnsServersOf(network)
        }
        publish(candidates, onUpdate, dnsByInterface)
    }

    @Volatile
    private var underlyingDnsServers: List<String> = emptyList()

    private fun publish(
        candidates: Map<Network, SymetorUnderlyingNetwork>,
        onUpdate: (SymetorUnderlyingNetwork?) -> Unit,
        dnsByInterface: Map<String, List<String>>,
    ) {
        val chosen = SymetorUnderlyingNetworkSelection.choose(candidates.values)
        // Maps the chosen value back to its Network by matching key, taking the first such entry
        // in iteration order. The result is null if nothing was chosen.
        underlyingNetwork =
            chosen?.let { value -> candidates.entries.firstOrNull { it.value.key == value.key }?.key }
        underlying = chosen
        // Empty when nothing is chosen or no DNS list was stored for its interface name.
        underlyingDnsServers = chosen?.let { dnsByInterface[it.interfaceName] }.orEmpty()
        telemetry?.recordUnderlying(chosen)
        // Called on every event, even when the choice is unchanged.
        onUpdate(chosen)
    }

    fun currentUnderlying(): SymetorUnderlyingNetwork? = underlying

    override fun currentUnderlyingNetwork(): Network? = underlyingNetwork

    /**
     * NONE while no uplink has been published.
     */
    override fun currentUnderlyingTransport(): SymetorUnderlyingTransport =
        currentUnderlying()?.transport ?: SymetorUnderlyingTransport.NONE

    /**
     * Lists every system interface that has a name. Only the one whose name equals the uplink's
     * gets the mapped type, the DNS servers and the metered flag. For example, with uplink wlan0
     * on WIFI, wlan0 gets WIFI while rmnet0 gets OTHER and no DNS servers. Gateways are always
     * empty.
     */
    fun interfaces(): List<SymetorInterfaceInfo> {
        val uplink = currentUnderlying()?.interfaceName
        // Uplink kind is one of the SymetorInterfaceTypes codes.
        val uplinkKind = when (currentUnderlying()?.transport) {
            SymetorUnderlyingTransport.WIFI -> SymetorInterfaceTypes.WIFI
            SymetorUnderlyingTransport.CELLULAR -> SymetorInterfaceTypes.CELLULAR
            SymetorUnderlyingTransport.ETHERNET -> SymetorInterfaceTypes.ETHERNET
            else -> SymetorInterfaceTypes.OTHER
        }
        val uplinkMetered = currentUnderlying()?.metered == true
        // An exception or a null enumeration yields an empty list.
        val system = runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull().orEmpty()
        return system.mapNotNull { netIf ->
            val name = netIf.name ?: return@mapNotNull null
            val isUplink = name == uplink
            SymetorInterfaceInfo(
                index = runCatching { netIf.index }.getOrDefault(0),
                name = name,
                mtu = runCatching { netIf.mtu }.getOrDefault(0),
                addresses = addressesOf(netIf),
                flags = flagsOf(netIf),
                type = if (isUplink) uplinkKind else SymetorInterfaceTypes.OTHER,
                dnsServers = if (isUplink) underlyingDnsServers else emptyList(),
                gateways = emptyList(),
                metered = isUplink && uplinkMetered,
            )
        }
    }

    /**
     * Returns null at the first failed check: no manager, capabilities unreadable, VPN transport,
     * missing NOT_VPN or INTERNET, link properties unreadable, or no interface name or the name
     * lo.
     */
    private fun describe(network: Network): SymetorUnderlyingNetwork? {
        val cm = connectivity ?: return null
        val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return null
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return null
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return null
        val props = runCatching { cm.getLinkProperties(network) }.getOrNull() ?: return null
        val name = props.interfaceName?.takeIf { it != "lo" } ?: return null
        // -1 when java.net cannot find the interface or the lookup throws.
        val index = runCatching { NetworkInterface.getByName(name)?.index }.getOrNull() ?: -1
        return SymetorUnderlyingNetwork(
            transport = transportOf(caps),
            interfaceName = name,
            interfaceIndex = index,
            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
    }

    /**
     * Checked in this order, so a network reporting both WIFI and CELLULAR is classed as WIFI.
     */
    private fun transportOf(caps: NetworkCapabilities): SymetorUnderlyingTransport = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> SymetorUnderlyingTransport.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> SymetorUnderlyingTransport.ETHERNET
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> SymetorUnderlyingTransport.CELLULAR
        else -> SymetorUnderlyingTransport.OTHER
    }

    /**
     * Uses the text form of each DNS server address. Returns empty on a missing manager, null
     * properties or an exception.
     */
    private fun dnsServersOf(network: Network): List<String> {
        val cm = connectivity ?: return emptyList()
        return runCatching {
            cm.getLinkProperties(network)?.dnsServers?.mapNotNull { it.hostAddress }
        }.getOrNull().orEmpty()
    }

    private fun addressesOf(networkInterface: NetworkInterface): List<String> {
        return runCatching { networkInterface.interfaceAddresses }.getOrNull().orEmpty()
            .mapNotNull { toCidr(it) }
    }

    private fun toCidr(interfaceAddress: InterfaceAddress): String? {
        val host = interfaceAddress.address?.hostAddress ?: return null
        // Drops any zone suffix before adding the prefix, so fe80::1%wlan0 with prefix 64 becomes
        // fe80::1/64. Results that isCidr rejects are discarded.
        val literal = host.substringBefore('%') + "/" + interfaceAddress.networkPrefixLength.toInt()
        return literal.takeIf(SymetorNetSyntax::isCidr)
    }

    private fun flagsOf(networkInterface: NetworkInterface): Int {
        var flags = 0
        // An up interface also sets RUNNING. Any query that throws counts as its flag not set.
        if (runCatching { networkInterface.isUp }.getOrDefault(false)) flags = flags or SymetorInterfaceFlags.UP or SymetorInterfaceFlags.RUNNING
        if (runCatching { networkInterface.isLoopback }.getOrDefault(false)) flags = flags or SymetorInterfaceFlags.LOOPBACK
        if (runCatching { networkInterface.isPointToPoint }.getOrDefault(false)) flags = flags or SymetorInterfaceFlags.POINT_TO_POINT
        if (runCatching { networkInterface.supportsMulticast() }.getOrDefault(false)) flags = flags or SymetorInterfaceFlags.MULTICAST
        return flags
    }
}
