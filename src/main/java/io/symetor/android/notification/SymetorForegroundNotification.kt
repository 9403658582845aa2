/*
 * Builds and manages the single ongoing notification that keeps the VPN service in the foreground
 * and shows its connection state. startForeground creates the channel if needed, builds the
 * notification from the current state and promotes the service. update reposts it under the same
 * ID, and stop removes it. build takes its text from describe and adds a disconnect action that
 * sends ACTION_DISCONNECT to SymetorVpnService.
 */
package io.symetor.android.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import io.symetor.android.R
import io.symetor.android.core.SymetorConnectionState
import io.symetor.android.platform.SymetorVpnService
import io.symetor.android.ui.SymetorFoundationActivity

class SymetorForegroundNotification(
    private val context: Context,
) {
    /**
     * Does nothing below API 26, where channels do not exist, when NotificationManager is
     * unavailable, or when the channel already exists, so repeated calls from startForeground cost
     * little.
     */
    fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.notification_channel_description)
            setShowBadge(false)
        }.also(manager::createNotificationChannel)
    }

    fun startForeground(
        service: Service,
        state: SymetorConnectionState,
    ) {
        // On API 26 and later the channel must exist before a notification is posted to it.
        ensureChannel()
        // API 34 and later require a foreground service type, so system-exempted is passed there;
        // older versions get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
        } else {
            0
        }
        ServiceCompat.startForeground(service, NOTIFICATION_ID, build(state), type)
    }

    fun update(
        service: Service,
        state: SymetorConnectionState,
    ) {
        // Posting under NOTIFICATION_ID replaces the foreground notification in place, and
        // setOnlyAlertOnce keeps each update from alerting again.
        context.getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, build(state))
    }

    fun stop(service: Service) {
        // STOP_FOREGROUND_REMOVE also dismisses the notification; the service itself is not
        // stopped here.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    /**
     * The when is used as an expression, so it must cover every enum value; adding a connection
     * state fails to compile until a branch is added here.
     */
    fun describe(state: SymetorConnectionState): String = when (state) {
        SymetorConnectionState.DISCONNECTED -> context.getString(R.string.connection_state_disconnected)
        SymetorConnectionState.PREPARING -> context.getString(R.string.connection_state_preparing)
        SymetorConnectionState.CONNECTING_SMART -> context.getString(R.string.connection_state_connecting_smart)
        SymetorConnectionState.CONNECTING_GLOBAL -> context.getString(R.string.connection_state_connecting_global)
        SymetorConnectionState.CONNECTED_SMART -> context.getString(R.string.connection_state_connected_smart)
        SymetorConnectionState.CONNECTED_GLOBAL -> context.getString(R.string.connection_state_connected_global)
        SymetorConnectionState.DISCONNECTING -> context.getString(R.string.connection_state_disconnecting)
        SymetorConnectionState.FAILED -> context.getString(R.string.connection_state_failed)
    }

    private fun build(state: SymetorConnectionState): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_symetor_notification)
            .setContentTitle(context.getString(R.string.notification_title))
            .setContentText(describe(state))
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppIntent())
        // States where neither flag holds show only the text and the tap-to-open intent, with no
        // disconnect button.
        if (state.isConnecting || state.isConnected) {
            builder.addAction(0, context.getString(R.string.notification_action_disconnect), disconnectIntent())
        }
        return builder.build()
    }

    private fun openAppIntent(): PendingIntent {
        val intent = Intent(context, SymetorFoundationActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request codes 1 and 2 keep the two PendingIntents distinct. FLAG_UPDATE_CURRENT
        // refreshes an existing one, and FLAG_IMMUTABLE is required for PendingIntents on API 31
        // and later.
        return PendingIntent.getActivity(context, REQUEST_OPEN, intent, PENDING_INTENT_FLAGS)
    }

    private fun disconnectIntent(): PendingIntent {
        val intent = Intent(context, SymetorVpnService::class.java)
            .setAction(SymetorVpnService.ACTION_DISCONNECT)
        // Tapping the action delivers the intent to SymetorVpnService as a start command carrying
        // ACTION_DISCONNECT.
        return PendingIntent.getService(context, REQUEST_DISCONNECT, intent, PENDING_INTENT_FLAGS)
    }

    companion object {
        const val CHANNEL_ID = "symetor-connection"
        const val NOTIFICATION_ID = 1001
        private const val REQUEST_OPEN = 1
        private const val REQUEST_DISCONNECT = 2
        private const val PENDING_INTENT_FLAGS =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
