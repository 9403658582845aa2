/*
 * Builds one screen state from the runtime connection state, session, mode choice and expiry
 * inputs, and builds string-coded diagnostics from data-plane evidence. project derives a runtime
 * status once and passes it to the avatar, message and mode-control helpers. It then blocks the
 * connect action through allowsNewConnectionCycle. projectDiagnostics maps each evidence field to
 * a short label, and finalStateOf and failureCauseOf share one failure fallback chain. The object
 * holds only constants and keeps no mutable state.
 */
package io.symetor.android.ui

import io.symetor.android.R
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorConnectionState
import io.symetor.android.platform.SymetorDataPlaneEvidence

/** Pure presentation projection. */
object SymetorUiProjection {
    /**
     * These are the labels finalStateOf writes into the diagnostics finalState field.
     */
    const val FINAL_PENDING = "PENDING"
    const val FINAL_CONNECTED = "CONNECTED"
    const val FINAL_FAILED = "FAILED"

    /**
     * Mode availability is derived from [SymetorAvatarPresentation.modeControlState] using
     * [selectedMode] and the mode actually connected by the runtime.
     *
     * A connect action is suppressed unless [allowsNewConnectionCycle] permits it.
     *
     * While idle, a device notice takes precedence over the runtime message.
     */
    fun project(
        state: SymetorConnectionState,
        failureCode: String? = null,
        session: SymetorSessionUiState = SymetorSessionUiState(),
        diagnostics: SymetorDiagnosticsUiState = SymetorDiagnosticsUiState(),
        selectedMode: SymetorConnectionMode = SymetorConnectionMode.SMART,
        activeMode: SymetorConnectionMode? = null,
        helpMode: SymetorConnectionMode? = null,
        helpRequiresDisconnect: Boolean = false,
        connectionSuccess: Boolean = false,
        expiresAt: Long? = null,
        now: Long = 0L,
        planName: String? = null,
    ): SymetorUiState {
        // The status is derived once and reused for the visual state, action, message and both
        // mode controls, so they cannot disagree about the runtime phase.
        val runtimeStatus = SymetorRuntimeDisplay.statusOf(state)
        // This is passed as connectedMode everywhere below. A null value counts as "not connected"
        // when deciding whether a device notice may replace the runtime message.
        val runtimeActive = SymetorRuntimeDisplay.connectedModeOf(state)
        val visualState = SymetorAvatarPresentation.deriveConnectionVisualState(runtimeStatus)
        val colorState = SymetorAvatarPresentation.deriveColorState(
            visualState = visualState,
            selectedMode = selectedMode,
            connectedMode = runtimeActive,
        )
        val inFlight = SymetorAvatarPresentation.isInFlight(runtimeStatus)
        val rawAction = SymetorAvatarPresentation.executeAction(
            SymetorAvatarExecuteContext(
                signedIn = session.signedIn,
                busy = session.busy,
                runtimeStatus = runtimeStatus,
                selectedMode = selectedMode,
                connectedMode = runtimeActive,
            ),
        )
        // Only CONNECT is downgraded to NONE when the session may not start a new cycle. Any other
        // action the helper returns passes through unchanged, so a blocked session can still act
        // on an existing connection.
        val actionAllowed = if (rawAction == SymetorAvatarExecuteAction.CONNECT && !allowsNewConnectionCycle(session)) {
            SymetorAvatarExecuteAction.NONE
        } else {
            rawAction
        }
        val expired = SymetorMessageState.isExpired(expiresAt, now)
        val expiryLabel = SymetorMessageState.expiryLabel(expiresAt)
        val accountStatus = accountStatusRes(session, expiryLabel, planName)
        val deviceNotice = deviceNoticeRes(session.deviceBlock)
        // A device notice wins only while idle, meaning nothing is in flight and no mode is
        // connected. For example, with deviceBlock USER_DISABLED and a disconnected runtime, the
        // message is FAILED with error_message_device_disabled. Once a mode is connected, the
        // runtime message is shown instead.
        val message = when {
            deviceNotice != null && !inFlight && runtimeActive == null -> SymetorCenterMessage(
                kind = SymetorMessageKind.FAILED,
                textRes = deviceNotice,
                tone = SymetorMessageTone.ERROR,
                showDiagnosticsGlyph = false,
            )
            else -> SymetorMessageState.resolve(
                runtimeStatus = runtimeStatus,
                helpMode = helpMode,
                helpRequiresDisconnect = helpRequiresDisconnect,
                connectionSuccess = connectionSuccess,
            )
        }
        // canExecuteAvatar needs both a non-NONE action and no in-flight status. canSignOut reads
        // the raw state through SymetorRuntimeDisplay.isInFlight and isConnected rather than
        // runtimeStatus. The two mode controls get identical inputs apart from mode.
        return SymetorUiState(
            state = state,
            runtimeStatus = runtimeStatus,
            color = colorOf(state),
            bodyColorRes = colorState.colorToken,
            riveColorState = colorState.value,
            selectedMode = selectedMode,
            connectedMode = runtimeActive,
            centerMessage = message,
            modeExplanationRes = helpMode?.let { SymetorMessageState.modeExplanationRes(it) },
            expiryLabel = expiryLabel,
            expiryExpired = expired,
            accountName = SymetorMessageState.accountName(session.displayName),
            planName = SymetorMessageState.planName(planName),
            signedIn = session.signedIn,
            busy = session.busy,
            canExecuteAvatar = actionAllowed != SymetorAvatarExecuteAction.NONE && !inFlight,
            executeAction = actionAllowed,
            smartControl = SymetorAvatarPresentation.modeControlState(
                signedIn = session.signedIn,
                busy = session.busy,
                runtimeStatus = runtimeStatus,
                selectedMode = selectedMode,
                connectedMode = runtimeActive,
                mode = SymetorConnectionMode.SMART,
            ),
            globalControl = SymetorAvatarPresentation.modeControlState(
                signedIn = session.signedIn,
                busy = session.busy,
                runtimeStatus = runtimeStatus,
                selectedMode = selectedMode,
                connectedMode = runtimeActive,
                mode = SymetorConnectionMode.GLOBAL,
            ),
            canSignOut = !SymetorRuntimeDisplay.isInFlight(state) && !state.isConnected,
            accountStatusRes = accountStatus,
            session = session,
            diagnostics = diagnostics,
            error = SymetorErrorPresentation.present(failureCode),
        )
    }

    /**
     * A new connection cycle needs a signed-in, unblocked session that is authenticated
     * or temporarily unverified.
     */
    fun allowsNewConnectionCycle(session: SymetorSessionUiState): Boolean {
        // A signed-out or device-blocked session is refused before the auth phase is looked at.
        // The when has no else branch, so adding an auth phase forces a decision here at compile
        // time.
        if (!session.signedIn || session.deviceBlock != null) return false
        return when (session.authPhase) {
            SymetorAuthPhase.AUTHENTICATED -> true
            SymetorAuthPhase.AUTH_TEMPORARILY_UNVERIFIED -> true
            SymetorAuthPhase.RESTORING_SESSION -> false
            SymetorAuthPhase.NO_SESSION -> false
            SymetorAuthPhase.AUTH_INVALID -> false
        }
    }

    /**
     * Returns a status string only when no other account detail would be shown. The checks run in
     * order: signed out gives null, and restoring gives syncing. Temporarily unverified with
     * unknown eligibility gives unavailable. Any device block, expiry label or non-blank plan name
     * then suppresses the status. Otherwise no_subscription is returned only when eligible is
     * explicitly false, so a null eligibility yields null.
     */
    private fun accountStatusRes(
        session: SymetorSessionUiState,
        expiryLabel: String?,
        planName: String?,
    ): Int? {
        if (!session.signedIn) return null
        if (session.authPhase == SymetorAuthPhase.RESTORING_SESSION) {
            return R.string.account_status_syncing
        }
        if (session.authPhase == SymetorAuthPhase.AUTH_TEMPORARILY_UNVERIFIED && session.eligible == null) {
            return R.string.account_status_unavailable
        }
        if (session.deviceBlock != null || expiryLabel != null || !planName.isNullOrBlank()) return null
        return if (session.eligible == false) R.string.account_status_no_subscription else null
    }

    /**
     * Null means no block and no notice; each block kind has its own error string.
     */
    private fun deviceNoticeRes(block: SymetorDeviceBlock?): Int? = when (block) {
        null -> null
        SymetorDeviceBlock.AUTO_REPLACED -> R.string.error_message_device_auto_replaced
        SymetorDeviceBlock.USER_DISABLED -> R.string.error_message_device_disabled
        SymetorDeviceBlock.ADMIN_DISABLED -> R.string.error_message_device_admin_disabled
    }

    /**
     * Converts booleans and counts into fixed string labels for the diagnostics screen. The raw
     * counts are copied alongside so the labels can be checked against them.
     */
    fun projectDiagnostics(
        evidence: SymetorDataPlaneEvidence,
        mode: SymetorConnectionMode?,
        authDiagnosticCode: String? = null,
        runtimeState: SymetorConnectionState = SymetorConnectionState.DISCONNECTED,
        failureCode: String? = null,
    ): SymetorDiagnosticsUiState = SymetorDiagnosticsUiState(
        vpnNetwork = if (evidence.vpnNetworkReady) "READY" else "MISSING",
        underlying = evidence.underlyingTransport,
        tun = if (evidence.tunEstablished) "READY" else "NOT_ESTABLISHED",
        addressCount = evidence.addressCount,
        routeCount = evidence.routeCount,
        excludedRoutesApplied = evidence.appliedExcludedRouteCount,
        excludedRoutesRequested = evidence.requestedExcludedRouteCount,
        mtu = evidence.mtu,
        deviceApiLevel = evidence.deviceApiLevel,
        excludeRoutePlatformSupported = evidence.excludeRoutePlatformSupported,
        protectSuccess = evidence.protectSuccessCount,
        protectFailures = evidence.protectFailureCount,
        protect = when {
            // Failures outrank successes, so one failure with five successes still reports FAIL.
            // Zero of both reports NOT_RUN.
            evidence.protectFailureCount > 0 -> "FAIL"
            evidence.protectSuccessCount > 0 -> "READY"
            else -> "NOT_RUN"
        },
        dnsProbe = if (evidence.dnsProbePassed) "PASS" else "FAIL",
        healthProbe = if (evidence.healthProbePassed) "PASS" else "FAIL",
        localDns = when {
            // Outside SMART, including a null mode, a local DNS that is not ready reports N/A
            // rather than a fault. A ready one still reports READY in any mode. In SMART,
            // localDnsCode separates FAIL from MISSING.
            mode != SymetorConnectionMode.SMART && !evidence.localDnsReady -> "N/A"
            evidence.localDnsReady -> "READY"
            evidence.localDnsCode != null -> "FAIL"
            else -> "MISSING"
        },
        smartPolicy = when {
            // This follows the same mode rule as localDns, but there is no MISSING case, so a
            // not-ready policy in SMART is always FAIL.
            mode != SymetorConnectionMode.SMART && !evidence.smartPolicyReady -> "N/A"
            evidence.smartPolicyReady -> "READY"
            else -> "FAIL"
        },
        finalState = finalStateOf(runtimeState, failureCode, evidence),
        failureCauseCode = failureCauseOf(failureCode, evidence),
        authDiagnosticCode = authDiagnosticCode,
    )

    /**
     * Connected states report CONNECTED even when a failure code is present. Any other non-FAILED
     * state reports FAILED as soon as a failure cause exists. For example, DISCONNECTED with only
     * lastReadinessCode set yields FAILED, while DISCONNECTED with all three codes null yields
     * PENDING.
     */
    private fun finalStateOf(
        state: SymetorConnectionState,
        failureCode: String?,
        evidence: SymetorDataPlaneEvidence,
    ): String = when (state) {
        SymetorConnectionState.CONNECTED_SMART,
        SymetorConnectionState.CONNECTED_GLOBAL -> FINAL_CONNECTED
        SymetorConnectionState.FAILED -> FINAL_FAILED
        else -> if (failureCauseOf(failureCode, evidence) != null) FINAL_FAILED else FINAL_PENDING
    }

    /**
     * The first non-null value wins: the explicit failureCode, then the evidence's last failure,
     * then its last readiness code. Blank strings are not skipped.
     */
    private fun failureCauseOf(failureCode: String?, evidence: SymetorDataPlaneEvidence): String? =
        failureCode ?: evidence.lastFailureCode ?: evidence.lastReadinessCode

    /**
     * Only the two connected states and FAILED get distinct colors; idle and every transitional
     * state share RED. The when lists every state without an else branch.
     */
    private fun colorOf(state: SymetorConnectionState): SymetorStatusColor = when (state) {
        SymetorConnectionState.CONNECTED_SMART -> SymetorStatusColor.GREEN
        SymetorConnectionState.CONNECTED_GLOBAL -> SymetorStatusColor.BLUE
        SymetorConnectionState.FAILED -> SymetorStatusColor.FAILURE
        SymetorConnectionState.DISCONNECTED,
        SymetorConnectionState.PREPARING,
        SymetorConnectionState.CONNECTING_SMART,
        SymetorConnectionState.CONNECTING_GLOBAL,
        SymetorConnectionState.DISCONNECTING -> SymetorStatusColor.RED
    }
}
