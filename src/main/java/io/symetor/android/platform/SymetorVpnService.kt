package io.symetor.android.platform

import android.app.Service
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.ServiceCompat

import io.symetor.android.app.SymetorRuntime
import io.symetor.android.core.SymetorConnectionState
import io.symetor.android.core.SymetorCoreException
import io.symetor.android.product.SymetorSafeLog

import java.io.IOException
import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Owns the VPN TUN descriptor: runs the foreground service, establishes the TUN from a request,
 * reports it to the data-plane telemetry and closes it again.
 */
class SymetorVpnService : VpnService(), SymetorVpnTunnel {

    /**
     * Collection runs on the main thread, and SupervisorJob keeps one failed child from cancelling
     * the rest.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var vpnInterface: ParcelFileDescriptor? = null
    private var stateJob: Job? = null

    /** Null while the application runtime is not initialised. */
    private fun runtimeOrNull(): SymetorRuntime? = SymetorRuntime.instanceOrNull()

    override fun onCreate() {
        super.onCreate()
        runtimeOrNull()?.notifications?.ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val runtime = runtimeOrNull()
        if (runtime == null) {
            Log.e(TAG, "runtime is not initialised; stopping VPN service")
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing intent or action is handled as a prepare request.
        when (intent?.action ?: ACTION_PREPARE) {
            ACTION_PREPARE -> handlePrepare(runtime)
            ACTION_DISCONNECT -> runtime.coreController.let { controller ->
                runtime.appScope.launch { controller.disconnect() }
            }
            ACTION_RELEASE -> { releaseTunnelAndStop(); return START_NOT_STICKY }
            else -> Log.w(TAG, "ignoring unknown action: ${intent?.action}")
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Another VPN took over or the user revoked the VPN permission.
        runtimeOrNull()?.let { runtime -> runtime.appScope.launch { runtime.coreController.onRevoke() } }
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        val runtime = runtimeOrNull()
        val attached = runtime?.tunnelRegistry?.current() === this
        // The tunnel is released before serviceScope is cancelled and the notification removed.
        if (!releaseTunnel()) Log.e(TAG, "TUN could not be closed while destroying the service")
        runtime?.notifications?.stop(this)
        if (attached) runtime?.appScope?.launch { runtime.coreController.onServiceDestroyed() }
        serviceScope.cancel()
        super.onDestroy()
    }

    // MUTATES: replaces the single owned TUN descriptor and its TUN-owned telemetry evidence.
    @Throws(SymetorCoreException::class, IOException::class)
    override fun establishTun(request: SymetorTunRequest): Int {
        // The single owned TUN is closed before anything else. If that close throws, establishing
        // aborts and the old descriptor stays recorded.
        closeTun()
        // Validation runs before any Builder work, so an invalid request throws with no TUN held.
        SymetorTunEvidence.validate(request, Build.VERSION.SDK_INT)
        val builder = Builder()
            .setSession(request.sessionName)
            .setBlocking(false)
        request.addresses.forEach { builder.addAddress(it.address, it.prefixLength) }
        // DNS servers the builder rejects are skipped.
        request.dnsServers.forEach { dnsServer ->
            runCatching { builder.addDnsServer(dnsServer) }
        }
        request.routes.forEach { builder.addRoute(it.address, it.prefixLength) }
        // excludeRoute exists only from API 33; prefixes that cannot be applied are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            request.excludedRoutes.forEach { prefix ->
                runCatching {
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(prefix.address), prefix.prefixLength))
                }
            }
        }
        // An MTU of zero or less leaves the platform default.
        if (request.mtu > 0) builder.setMtu(request.mtu)
        request.allowedApplications.forEach { packageName ->
            runCatching { builder.addAllowedApplication(packageName) }
                .onFailure { error ->
                    Log.w(TAG, "cannot allow package $packageName category=${error.javaClass.simpleName}")
                }
        }
        request.disallowedApplications.forEach { packageName ->
            runCatching { builder.addDisallowedApplication(packageName) }
                .onFailure { error ->
                    Log.w(TAG, "cannot disallow package $packageName category=${error.javaClass.simpleName}")
                }
        }
        // A thrown failure and a null result both surface as SymetorCoreException. establish()
        // returns null when the app is not prepared for VPN or the permission was revoked.
        val established = try {
            builder.establish()
        } catch (cause: Exception) {
            throw SymetorCoreException("VpnService.Builder.establish() failed", cause)
        }
            ?: throw SymetorCoreException("VpnService.Builder.establish() returned null (VPN not authorised)")
        vpnInterface = established
        val excludeRoutePlatformSupported = SymetorTunEvidence.excludeRoutePlatformSupported(Build.VERSION.SDK_INT)
        val requestedExcludedRouteCount = request.excludedRoutes.size
        // Below API 33 no route exclusion is applied, so the applied count is 0.
        val appliedExcludedRouteCount = if (excludeRoutePlatformSupported) requestedExcludedRouteCount else 0
        runtimeOrNull()?.dataPlaneTelemetry?.recordTun(
            request = request,
            mtuApplied = request.mtu,
            excludeRouteSupported = excludeRoutePlatformSupported,
            apiLevel = Build.VERSION.SDK_INT,
        )
        SymetorSafeLog.event(
            TAG,
            "tun_established",
            "address_count" to request.addresses.size,
            "route_count" to request.routes.size,
            "requested_excluded_route_count" to requestedExcludedRouteCount,
            "applied_excluded_route_count" to appliedExcludedRouteCount,
            "dns_server_count" to request.dnsServers.size,
            "mtu" to request.mtu,
            "api_level" to Build.VERSION.SDK_INT,
        )
        // The raw fd stays owned by vpnInterface, and closeTun invalidates it.
        return established.fd
    }

    /**
     * protect returns false when the socket could not be excluded from the VPN.
     */
    override fun protectSocket(fd: Int): Boolean = protect(fd)

    @Throws(IOException::class)
    override fun closeTun() {
        val current = vpnInterface ?: return
        current.close()
        // The field is cleared only after close succeeds, so a failed close leaves it set for a
        // later release to retry.
        vpnInterface = null
        runtimeOrNull()?.dataPlaneTelemetry?.recordTunReleased()
    }

    private fun handlePrepare(runtime: SymetorRuntime) {
        runtime.notifications.startForeground(this, runtime.coreController.state.value)
        runtime.tunnelRegistry.attach(this)
        // A repeated prepare still restarts the foreground notification and re-attaches, but never
        // launches a second collector.
        if (stateJob?.isActive == true) return
        stateJob = serviceScope.launch {
            runtime.coreController.state.collect { state ->
                onStateChanged(runtime, state)
            }
        }
    }

    private fun onStateChanged(runtime: SymetorRuntime, state: SymetorConnectionState) {
        if (state == SymetorConnectionState.DISCONNECTED) return // Transient after an explicit stop; termination comes from the service actions.
        runtime.notifications.update(this, state)
    }

    private fun releaseTunnelAndStop() {
        // Even when the close fails, foreground and the service are still stopped.
        if (!releaseTunnel()) Log.e(TAG, "TUN close failed: the tunnel stays attached so the stop path can fail explicitly")
        ServiceCompat.stopForeground(this, STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Whether the TUN is actually released: on false the tunnel stays attached. */
    private fun releaseTunnel(): Boolean {
        runCatching { closeTun() }.onFailure { error ->
            Log.e(TAG, "closing the TUN descriptor failed category=${error.javaClass.simpleName}")
            // This is a non-local return from releaseTunnel. On failure the state collector keeps
            // running and the tunnel stays attached to the registry.
            return false
        }
        stateJob?.cancel()
        stateJob = null
        runtimeOrNull()?.tunnelRegistry?.detach(this)
        return true
    }

    companion object {
        private const val TAG = "SymetorVpnService"

        /** Starts the foreground service, attaches the tunnel and starts observing core state. */
        const val ACTION_PREPARE = "io.symetor.android.action.VPN_PREPARE"

        /** Requests an explicit core stop while keeping the OS service link. */
        const val ACTION_DISCONNECT = "io.symetor.android.action.VPN_DISCONNECT"

        /** Releases the TUN descriptor, notification, and Android VPN link together. */
        const val ACTION_RELEASE = "io.symetor.android.action.VPN_RELEASE"

        const val EXTRA_MODE = "io.symetor.android.extra.CONNECTION_MODE"
    }
}
