package io.symetor.android.platform

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorCoreException
import io.symetor.android.core.SymetorVpnGateway

/**
 * Starts and releases the Android VPN service tunnel on behalf of the core.
 *
 * Preparation starts the foreground `VpnService` and waits for the tunnel to be
 * attached to the registry; release asks the service to let go of the tunnel and
 * only closes it here when the service does not confirm the detach in time.
 */
class SymetorAndroidVpnGateway(
    private val context: Context,
    private val tunnelRegistry: SymetorTunnelRegistry,
    private val telemetry: SymetorDataPlaneTelemetry = SymetorDataPlaneTelemetry(),
    private val vpnNetworkProvider: SymetorVpnNetworkProvider? = null,
) : SymetorVpnGateway {

    override suspend fun prepareTunnel(mode: SymetorConnectionMode) {
        // An attached tunnel makes this a no-op, so telemetry from the running connection is kept.
        if (tunnelRegistry.current() != null) return
        // Telemetry is reset before the service starts so its counters cover only the new
        // connection.
        telemetry.resetForNewConnection()
        val intent = Intent(context, SymetorVpnService::class.java)
            .setAction(SymetorVpnService.ACTION_PREPARE)
            .putExtra(SymetorVpnService.EXTRA_MODE, mode.name)
        try {
            // Any failure to start the service is rethrown as SymetorCoreException with the original
            // cause.
            ContextCompat.startForegroundService(context, intent)
        } catch (error: Exception) {
            throw SymetorCoreException("could not start the Symetor VPN service", error)
        }

        // Waits up to 5 s for the service to attach the tunnel.
        tunnelRegistry.awaitAttached(TUNNEL_ATTACH_TIMEOUT_MILLIS)
    }

    override suspend fun releaseTunnel() {
        val tunnel = tunnelRegistry.current()
        if (tunnel == null) {
            // No tunnel is attached; still release the VPN network binding.
            vpnNetworkProvider?.release()
            return
        }

        // Ask the service to release the tunnel and wait for it to detach before
        // falling back to closing it here.
        val intent = Intent(context, SymetorVpnService::class.java)
            .setAction(SymetorVpnService.ACTION_RELEASE)
        val stopResult = runCatching { context.startService(intent) }
        // The cooperative path is taken only when the release intent was delivered and the detach
        // was seen within 5 s.
        if (stopResult.isSuccess && tunnelRegistry.awaitDetached(TUNNEL_RELEASE_TIMEOUT_MILLIS)) {
            vpnNetworkProvider?.release()
            return
        }

        // A close failure is held so the service is still stopped before it is reported.
        val closeFailure = runCatching { tunnel.closeTun() }.exceptionOrNull()
        runCatching { context.stopService(Intent(context, SymetorVpnService::class.java)) }
        // On a close failure the tunnel stays in the registry and the network binding is not
        // released.
        if (closeFailure != null) {
            throw SymetorCoreException("Symetor could not confirm that the VPN tunnel was closed", closeFailure)
        }

        tunnelRegistry.detach(tunnel)
        vpnNetworkProvider?.release()
        // Identity check confirms the detach actually removed this tunnel.
        if (tunnelRegistry.current() === tunnel) {
            throw SymetorCoreException("Symetor could not detach the VPN tunnel")
        }
    }

    companion object {
        // How long to wait for the service to attach the tunnel.
        const val TUNNEL_ATTACH_TIMEOUT_MILLIS = 5_000L

        // How long to wait for the service to detach the tunnel on release.
        const val TUNNEL_RELEASE_TIMEOUT_MILLIS = 5_000L
    }
}
