/*
 * Turns the runtime connection status, a pending mode-help request and a recent-success flag into
 * a single center message, and picks the text style for each message kind. resolve checks its
 * inputs in a fixed priority order and returns at the first match, so the order of those checks
 * decides what is shown when several conditions hold at once. The other helpers format a
 * subscription expiry as a calendar date, test expiry against a time the caller supplies, and
 * reduce blank account or plan names to null.
 */
package io.symetor.android.ui

import io.symetor.android.R
import io.symetor.android.core.SymetorConnectionMode
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object SymetorMessageState {

    /**
     * Both durations are 1750 milliseconds and are exposed for callers, since nothing in this
     * object reads them.
     */
    const val CONNECTION_SUCCESS_MS = 1750L
    const val MODE_HELP_TRANSIENT_MS = 1750L

    /** Single-line style for short status labels. */
    val SHORT_STYLE = SymetorStatusTextStyle(
        SymetorHomeMetrics.STATUS_SHORT_TEXT_SP,
        SymetorHomeMetrics.STATUS_SHORT_MAX_LINES,
        SymetorHomeMetrics.STATUS_SHORT_LINE_HEIGHT_SP,
    )

    /** Two-line style for failures and mode explanations. */
    val LONG_STYLE = SymetorStatusTextStyle(
        SymetorHomeMetrics.STATUS_LONG_TEXT_SP,
        SymetorHomeMetrics.STATUS_LONG_MAX_LINES,
        SymetorHomeMetrics.STATUS_LONG_LINE_HEIGHT_SP,
    )

    /**
     * The when has no else branch, so it must cover every SymetorMessageKind and a new kind will
     * not compile until it is mapped here; only FAILED and EXPLANATION get the two-line style.
     */
    fun style(kind: SymetorMessageKind): SymetorStatusTextStyle = when (kind) {
        SymetorMessageKind.CONNECTING,
        SymetorMessageKind.CONNECTED_SUCCESS -> SHORT_STYLE
        SymetorMessageKind.FAILED,
        SymetorMessageKind.EXPLANATION -> LONG_STYLE
        SymetorMessageKind.CONNECTED_EMPTY,
        SymetorMessageKind.EMPTY -> SHORT_STYLE
    }

    /**
     * The when has no else branch, so a new connection mode needs its own explanation string here
     * before it compiles.
     */
    fun modeExplanationRes(mode: SymetorConnectionMode): Int = when (mode) {
        SymetorConnectionMode.SMART -> R.string.mode_explanation_smart
        SymetorConnectionMode.GLOBAL -> R.string.mode_explanation_global
    }

    /**
     * Picks the center message: failures and in-flight states take priority
     * over a mode explanation, which in turn takes priority over the
     * connected/empty states.
     */
    fun resolve(
        runtimeStatus: SymetorRuntimeStatus,
        helpMode: SymetorConnectionMode?,
        helpRequiresDisconnect: Boolean,
        connectionSuccess: Boolean,
    ): SymetorCenterMessage {
        // A failure outranks everything, including an open mode explanation, and it is the only
        // result with ERROR tone and true as the fourth argument.
        if (runtimeStatus == SymetorRuntimeStatus.CONNECTION_FAILED) {
            return SymetorCenterMessage(
                SymetorMessageKind.FAILED,
                R.string.status_failed,
                SymetorMessageTone.ERROR,
                true,
            )
        }
        // PREPARING and CONNECTING share one connecting text.
        if (runtimeStatus == SymetorRuntimeStatus.PREPARING || runtimeStatus == SymetorRuntimeStatus.CONNECTING) {
            return SymetorCenterMessage(
                SymetorMessageKind.CONNECTING,
                R.string.status_connecting,
                SymetorMessageTone.NEUTRAL,
                false,
            )
        }
        // Disconnecting reuses the CONNECTING kind, so it keeps the short style, but it shows its
        // own text.
        if (runtimeStatus == SymetorRuntimeStatus.DISCONNECTING) {
            return SymetorCenterMessage(
                SymetorMessageKind.CONNECTING,
                R.string.status_disconnecting,
                SymetorMessageTone.NEUTRAL,
                false,
            )
        }
        // Reached only when the status is neither failed nor in flight, so a help request is not
        // shown while those states last; the switch hint is attached only when
        // helpRequiresDisconnect is true.
        if (helpMode != null) {
            return SymetorCenterMessage(
                SymetorMessageKind.EXPLANATION,
                modeExplanationRes(helpMode),
                SymetorMessageTone.NEUTRAL,
                false,
                if (helpRequiresDisconnect) R.string.mode_switch_hint else null,
            )
        }
        // For example, CONNECTED with connectionSuccess true shows the success text, while
        // CONNECTED with false falls to the next check and shows no text.
        if (runtimeStatus == SymetorRuntimeStatus.CONNECTED && connectionSuccess) {
            return SymetorCenterMessage(
                SymetorMessageKind.CONNECTED_SUCCESS,
                R.string.status_connected_success,
                SymetorMessageTone.NEUTRAL,
                false,
            )
        }
        if (runtimeStatus == SymetorRuntimeStatus.CONNECTED) {
            return SymetorCenterMessage(
                SymetorMessageKind.CONNECTED_EMPTY,
                null,
                SymetorMessageTone.NEUTRAL,
                false,
            )
        }
        // The only status that gets here is DISCONNECTED with no help mode, which yields an empty
        // message.
        return SymetorCenterMessage(SymetorMessageKind.EMPTY, null, SymetorMessageTone.NEUTRAL, false)
    }

    /** Formats [expiresAt] as yyyy-MM-dd in [timeZone], or null when absent. */
    fun expiryLabel(expiresAt: Long?, timeZone: TimeZone = TimeZone.getDefault()): String? {
        if (expiresAt == null) return null
        // The calendar is built in the given zone, so the same instant can fall on different dates
        // in different zones.
        val calendar = Calendar.getInstance(timeZone)
        calendar.timeInMillis = expiresAt
        // Calendar.MONTH is zero-based, hence the +1, and Locale.US keeps the digits ASCII; for
        // example, 0 in UTC formats as 1970-01-01.
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
        )
    }

    /**
     * An expiry equal to now already counts as expired, and a null expiry never expires; for
     * example, expiresAt 1000 with now 1000 gives true.
     */
    fun isExpired(expiresAt: Long?, now: Long): Boolean =
        expiresAt != null && expiresAt <= now

    /**
     * Empty or whitespace-only names become null, so callers can treat null as having nothing to
     * show.
     */
    fun accountName(displayName: String?): String? =
        displayName?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Uses the same rule as accountName: " Pro " becomes "Pro" and "   " becomes null.
     */
    fun planName(planDisplayName: String?): String? =
        planDisplayName?.trim()?.takeIf { it.isNotEmpty() }
}
