/*
 * Adapts libbox's platform callbacks to the Android VPN tunnel held by the registry and to the
 * network monitor. Socket protection and TUN creation both go through requireTunnel, so a tunnel
 * must be attached before libbox calls them. Default-interface callbacks from the monitor are kept
 * in a list so that closing the monitor can unregister them. Interface snapshots from the monitor
 * are copied into libbox NetworkInterface objects on each request. Features this class does not
 * provide throw SymetorCoreException or return fixed answers.
 */
package io.symetor.android.platform

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import io.symetor.android.core.SymetorCoreException

/**
 * Implements the libbox PlatformInterface on top of the attached Android VPN tunnel. Features
 * outside this scope either return fixed answers or throw SymetorCoreException.
 */
class SymetorPlatformBridge(
    private val context: Context,
    private val tunnelRegistry: SymetorTunnelRegistry,
    private val networkMonitor: SymetorNetworkMonitor,
    private val telemetry: SymetorDataPlaneTelemetry = SymetorDataPlaneTelemetry(),
    private val localDnsTransport: LocalDNSTransport? = null,
) : PlatformInterface {
    /**
     * Interface names passed to registerMyInterface, each kept once; blank names are never added.
     */
    private val registeredInterfaces = mutableListOf<String>()
    /**
     * Callbacks created by startDefaultInterfaceMonitor, held so closeDefaultInterfaceMonitor can
     * unregister them; starting twice keeps both callbacks.
     */
    private val defaultInterfaceCallbacks = mutableListOf<ConnectivityManager.NetworkCallback>()

    /**
     * Answers true, pairing with autoDetectInterfaceControl below, which protects each socket
     * descriptor it receives.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * Excludes the core's outbound socket from the VPN so its traffic does not route back into the
     * tunnel; telemetry records the attempt before the call and the outcome after it.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        val tunnel = requireTunnel()
        telemetry.recordProtectCall()
        // An exception from protectSocket is treated as false, so both kinds of failure are
        // recorded and thrown the same way.
        val protected = runCatching { tunnel.protectSocket(fd) }.getOrDefault(false)
        telemetry.recordProtectResult(protected)
        if (!protected) {
            Log.w(TAG, "VpnService.protect failed for the core outbound socket")
            // Throwing reports the failure to the core instead of returning normally.
            throw SymetorCoreException("VpnService.protect($fd) failed")
        }
    }

    /**
     * Copies the libbox options into a snapshot, maps it to a request named SESSION_NAME, and
     * returns the descriptor that the tunnel's establishTun gives back.
     */
    override fun openTun(options: TunOptions): Int {
        val tunnel = requireTunnel()
        val tunOptions = SymetorLibboxTunOptionsReader.snapshot(options)
        return tunnel.establishTun(SymetorTunOptionsMapper.toRequest(tunOptions, SESSION_NAME))
    }

    override fun readWIFIState(): WIFIState? = null
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = throw SymetorCoreException("connection owner lookup is not supported by Symetor Android")

    /**
     * Forwards each underlying-network change to libbox; the last argument is always false.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val callback = networkMonitor.registerUnderlyingNetworkCallback { underlying ->
            if (underlying == null) {
                // A null network means none is usable, sent as an empty name with index -1.
                listener.updateDefaultInterface("", -1, false, false)
            } else {
                listener.updateDefaultInterface(
                    underlying.interfaceName,
                    underlying.interfaceIndex,
                    underlying.metered,
                    false,
                )
            }
        } ?: throw SymetorCoreException("ConnectivityManager is unavailable")
        defaultInterfaceCallbacks += callback
    }

    /**
     * Unregisters every stored callback whichever listener is passed, then clears the list so a
     * second close does nothing.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        defaultInterfaceCallbacks.forEach { callback ->
            networkMonitor.unregister(callback)
        }
        defaultInterfaceCallbacks.clear()
    }

    /**
     * Builds a fresh NetworkInterface per monitor snapshot on every call; addresses, DNS servers
     * and gateways each get their own iterator.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val interfaces = networkMonitor.interfaces().map { snapshot ->
            NetworkInterface().apply {
                index = snapshot.index
                mtu = snapshot.mtu
                name = snapshot.name
                addresses = SymetorStringIterator(snapshot.addresses)
                flags = snapshot.flags
                type = snapshot.type
                dnsServer = SymetorStringIterator(snapshot.dnsServers)
                gateway = SymetorStringIterator(snapshot.gateways)
                metered = snapshot.metered
            }
        }
        return SymetorNetworkInterfaceIterator(interfaces)
    }

    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() = Unit

    /**
     * Returns the transport given to the constructor, which is null by default.
     */
    override fun localDNSTransport(): LocalDNSTransport? = localDnsTransport

    override fun sendNotification(notification: Notification) = Unit

    override fun startNeighborMonitor(listener: NeighborUpdateListener) {
        throw SymetorCoreException("neighbour table monitoring is not supported by Symetor Android")
    }

    override fun registerMyInterface(name: String) {
        // Example: registering "tun0" twice keeps a single entry, and registering "" keeps none.
        if (name.isNotBlank() && name !in registeredInterfaces) {
            registeredInterfaces += name
        }
    }

    override fun closeNeighborMonitor(listener: NeighborUpdateListener) = Unit
    override fun useProcFS(): Boolean = false
    override fun usePlatformBridge(): Boolean = false

    override fun cancelNotification(identifier: String, typeID: Int) = Unit

    override fun createBridge(options: BridgeOptions): BridgeSession {
        throw SymetorCoreException("platform bridge sessions are not supported by Symetor Android")
    }

    override fun usePlatformShell(): Boolean = false

    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int,
    ): ShellSession {
        throw SymetorCoreException("shell sessions are not supported by Symetor Android")
    }

    override fun checkPlatformShell() = Unit
    override fun lookupUser(username: String): PlatformUser {
        throw SymetorCoreException("user lookup is not supported by Symetor Android")
    }

    override fun lookupSFTPServer(): String {
        throw SymetorCoreException("SFTP server lookup is not supported by Symetor Android")
    }

    override fun readSystemSSHHostKey(): String {
        throw SymetorCoreException("system SSH host keys are not supported by Symetor Android")
    }

    override fun tailscaleHostname(): String = ""

    /**
     * Shared by autoDetectInterfaceControl and openTun; throws when the registry holds no tunnel.
     */
    private fun requireTunnel(): SymetorVpnTunnel =
        tunnelRegistry.current() ?: throw SymetorCoreException("Android VPN tunnel is not attached")

    companion object {
        private const val TAG = "SymetorPlatformBridge"
        // Public, and passed as the session name for every TUN request that openTun builds.
        const val SESSION_NAME = "Symetor"
    }
}
