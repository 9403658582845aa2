/*
 * Waits for this app's own VPN network to come up and hands out a probe channel bound to it. The
 * first awaitVpnNetwork call registers a ConnectivityManager callback using the VPN request
 * policy. onAvailable filters networks through the matcher and stores the network and its channel
 * under the lock. onLost clears them only when the lost network is the stored one. awaitVpnNetwork
 * polls that shared state every 100 ms until its deadline, and release unregisters and clears
 * everything so a later await registers afresh.
 */
package io.symetor.android.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Process
import io.symetor.android.product.SymetorSafeLog
import kotlinx.coroutines.delay
import java.net.HttpURLConnection
import java.net.URL

class SymetorVpnNetworkFinder(
    private val context: Context,
    private val telemetry: SymetorDataPlaneTelemetry,
) : SymetorVpnNetworkProvider {
    /**
     * Guards callback, currentNetwork and currentChannel, which network callbacks write and
     * awaiting coroutines read.
     */
    private val lock = Any()
    private var callback: NetworkCallback? = null
    private var currentNetwork: Network? = null
    private var currentChannel: SymetorVpnProbeChannel? = null

    /**
     * Looked up on every access; when it is null, registration and matching quietly do nothing and
     * awaits simply time out.
     */
    private val connectivity: ConnectivityManager?
        get() = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Returns the stored channel as soon as one exists. For example, with timeoutMillis 250 it
     * checks at roughly 0, 100 and 200 ms, then gives null; a zero or negative timeout returns
     * null right after registering.
     */
    override suspend fun awaitVpnNetwork(timeoutMillis: Long): SymetorVpnProbeChannel? {
        registerIfNeeded()
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            synchronized(lock) {
                // synchronized is inline, so this return leaves the function and releases the
                // lock; the delay below stays outside the lock so no coroutine suspends while
                // holding it.
                currentChannel?.let { return it }
            }
            delay(POLL_INTERVAL_MILLIS)
        }
        // A timeout reports no VPN, but the callback stays registered, so a later await can still
        // pick up the network.
        telemetry.recordVpnNetwork(false)
        return null
    }

    /**
     * Unregister failures are ignored and callback is nulled regardless, so the next await
     * registers again.
     */
    override fun release() {
        val manager = connectivity
        synchronized(lock) {
            callback?.let { registered ->
                runCatching { manager?.unregisterNetworkCallback(registered) }
            }
            callback = null
            currentNetwork = null
            currentChannel = null
        }
        telemetry.recordVpnNetwork(false)
    }

    private fun registerIfNeeded() {
        synchronized(lock) {
            // At most one callback is kept; repeated awaits reuse it.
            if (callback != null) return
            val manager = connectivity ?: return
            val request = SymetorVpnRequestPolicy.apply(NetworkRequest.Builder()).build()
            val networkCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Networks rejected here, such as another app's VPN, never touch the shared
                    // state or telemetry.
                    if (!isOwnSymetorVpn(network)) return
                    synchronized(lock) {
                        currentNetwork = network
                        currentChannel = AndroidVpnProbeChannel(
                            network = network,
                            networkLabel = interfaceNameOf(network) ?: VPN_LABEL,
                        )
                    }
                    telemetry.recordVpnNetwork(true)
                    SymetorSafeLog.event(TAG, "vpn_network", "state" to "READY", "transport" to "VPN")
                }

                override fun onLost(network: Network) {
                    val hadNetwork = synchronized(lock) {
                        (currentNetwork == network).also {
                            if (it) {
                                currentNetwork = null
                                currentChannel = null
                            }
                        }
                    }
                    if (hadNetwork) {
                        telemetry.recordVpnNetwork(false)
                        SymetorSafeLog.event(TAG, "vpn_network", "state" to "MISSING")
                    }
                }
            }
            // If registration throws, callback stays null; this await just polls until timeout and
            // the next one retries.
            val registered = runCatching { manager.registerNetworkCallback(request, networkCallback) }.isSuccess
            if (registered) {
                callback = networkCallback
            }
        }
    }

    private fun isOwnSymetorVpn(network: Network): Boolean {
        val manager = connectivity ?: return false
        val capabilities = runCatching { manager.getNetworkCapabilities(network) }.getOrNull() ?: return false
        val isVpnTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        // ownerUid is read only on Android R and later; otherwise null makes the matcher rely on
        // tunnel state instead.
        val ownerUid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { capabilities.ownerUid }.getOrNull()
        } else {
            null
        }
        return SymetorVpnNetworkMatcher.accept(
            isVpnTransport = isVpnTransport,
            ownerUid = ownerUid,
            myUid = Process.myUid(),
            tunnelEstablished = telemetry.snapshot().tunEstablished,
        )
    }

    private fun interfaceNameOf(network: Network): String? =
        runCatching { connectivity?.getLinkProperties(network)?.interfaceName }.getOrNull()

    private inner class AndroidVpnProbeChannel(
        private val network: Network,
        override val networkLabel: String,
    ) : SymetorVpnProbeChannel {
        override fun resolve(host: String, timeoutMillis: Int): Boolean =
            try {
                // True only if at least one address came back; a null result or any exception
                // gives false.
                SymetorBoundedDns.resolve(timeoutMillis) { network.getAllByName(host) }?.isNotEmpty() == true
            } catch (_: Exception) {
                false
            }

        // Returns the raw HTTP status without following redirects, so a 3xx comes back as is, and
        // -1 on any exception; the connection is disconnected in every case.
        override fun requestHealthStatus(url: String, timeoutMillis: Int): Int {
            var connection: HttpURLConnection? = null
            return try {
                connection = network.openConnection(URL(url)) as HttpURLConnection
                connection.instanceFollowRedirects = false
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                connection.requestMethod = "GET"
                connection.useCaches = false
                connection.setRequestProperty("accept", "application/json")
                connection.setRequestProperty("user-agent", USER_AGENT)
                connection.setRequestProperty("connection", "close")
                // Both streams are closed after the status is read, ignoring failures, since the
                // body is never used.
                connection.responseCode.also {
                    runCatching { connection.inputStream?.close() }
                    runCatching { connection.errorStream?.close() }
                }
            } catch (_: Exception) {
                HTTP_FAILURE
            } finally {
                runCatching { connection?.disconnect() }
            }
        }
    }

    private companion object {
        private const val TAG = "SymetorDataPlane"
        private const val VPN_LABEL = "vpn"
        private const val POLL_INTERVAL_MILLIS = 100L
        private const val HTTP_FAILURE = -1
        private const val USER_AGENT = "TondyReadiness/1"
    }
}
