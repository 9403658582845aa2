/*
 * Backs the connection screen by merging the core connection state, the last core failure,
 * data-plane telemetry, product session state, view-only presentation flags and the product
 * snapshot into one uiState flow. User actions go one of two ways: connect and disconnect go to
 * the connection commands, while sign-in, sign-out and refreshes go to the product session.
 * Session steps (bootstrap restore, sign-in, sign-out, eligibility refresh, invalid-session
 * clearing) write sessionState, snapshot and authDiagnostic. Mode selection and help timers write
 * presentation. Product calls run in viewModelScope inside runCatching, so their failures end up
 * as error codes in state rather than thrown exceptions.
 */
package io.symetor.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import io.symetor.android.app.SymetorRuntime
import io.symetor.android.core.SymetorConnectionCommands
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.core.SymetorConnectionState
import io.symetor.android.core.SymetorFailure
import io.symetor.android.platform.SymetorDataPlaneEvidence
import io.symetor.android.product.SymetorProductSession
import io.symetor.android.product.SymetorSessionOutcome
import io.symetor.android.product.SymetorSessionRestore
import io.symetor.android.product.api.SymetorDeviceMetadata
import io.symetor.android.product.api.SymetorProductException
import io.symetor.android.product.api.SymetorProductSnapshot
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * When snapshotLoader or deviceMetadataProvider is null, refreshSnapshot and reportDeviceMetadata
 * return without doing anything.
 */
class SymetorConnectionViewModel(
    states: StateFlow<SymetorConnectionState>,
    failures: StateFlow<SymetorFailure?>,
    private val telemetry: StateFlow<SymetorDataPlaneEvidence>,
    private val commands: SymetorConnectionCommands,
    private val productSession: SymetorProductSession,
    private val snapshotLoader: SymetorSessionSnapshotLoader? = null,
    private val deviceMetadataProvider: (() -> SymetorDeviceMetadata)? = null
) : ViewModel() {
    /**
     * The starting phase is chosen synchronously from hasStoredSession. RESTORING_SESSION is the
     * only phase in which bootstrapSession launches a restore.
     */
    internal val sessionState = MutableStateFlow(
        if (hasStoredSession()) {
            SymetorSessionUiState(signedIn = true, authPhase = SymetorAuthPhase.RESTORING_SESSION)
        } else {
            SymetorSessionUiState(signedIn = false, authPhase = SymetorAuthPhase.NO_SESSION)
        },
    )
    /**
     * View-only flags such as chosen mode, requested mode and the help message. Sign-out and
     * clearInvalidSession reset them to defaults.
     */
    private val presentation = MutableStateFlow(Presentation())
    /**
     * Product snapshot shown in the UI. It is reset to an empty SymetorSessionSnapshot on
     * sign-out, NO_SESSION, AUTH_INVALID and AUTO_REPLACED.
     */
    internal val snapshot = MutableStateFlow(SymetorSessionSnapshot())
    /**
     * Holds a redacted code from diagnosticCodeOf or one of the companion constants; null means
     * there is nothing to show.
     */
    internal val authDiagnostic = MutableStateFlow<String?>(null)
    internal var previousStatus: SymetorRuntimeStatus? = null
    internal var successJob: Job? = null
    private var helpJob: Job? = null
    /**
     * Set before the phase check, so a call made while the phase is not RESTORING_SESSION still
     * uses up the single bootstrap.
     */
    private var bootstrapStarted = false

    /**
     * The outer combine takes five flows, so session state, presentation and diagnostic are merged
     * first by the nested combine. initialValue is computed from current values, so action methods
     * that read uiState.value see a real projection before any subscriber exists. With
     * WhileSubscribed, upstream stops about 5 s after the last subscriber leaves; after that,
     * uiState.value keeps the last projection until someone subscribes again.
     */
    val uiState: StateFlow<SymetorUiState> =
        combine(
            states,
            failures,
            combine(sessionState, presentation, authDiagnostic, ::combineUiInputs),
            telemetry,
            snapshot,
            ::projectUiState,
        ).stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = projectUiState(
                states.value,
                failures.value,
                combineUiInputs(sessionState.value, presentation.value, authDiagnostic.value),
                telemetry.value,
                snapshot.value,
            ),
        )

    /**
     * These collectors live as long as viewModelScope and run whether or not uiState has
     * subscribers.
     */
    init {
        viewModelScope.launch { watchStates(states, this@SymetorConnectionViewModel) }
        viewModelScope.launch { watchFailures(failures, this@SymetorConnectionViewModel) }
    }

    /**
     * Idempotent bootstrap. Restores a persisted product session once per
     * ViewModel. Branches on the typed [SymetorSessionOutcome]:
     *  - [SymetorSessionOutcome.NO_SESSION] → unauthenticated start.
     *  - [SymetorSessionOutcome.RESTORED], [DEVICE_USER_DISABLED],
     *    [DEVICE_ADMIN_DISABLED] → authenticated, with the matching device block.
     *  - [SymetorSessionOutcome.AUTH_TEMPORARILY_UNVERIFIED] → keep session, show
     *    transient diagnostic.
     *  - [SymetorSessionOutcome.AUTH_INVALID], [AUTO_REPLACED] → local sign-out.
     */
    fun bootstrapSession() {
        if (bootstrapStarted) return
        bootstrapStarted = true
        if (sessionState.value.authPhase != SymetorAuthPhase.RESTORING_SESSION) return
        viewModelScope.launch {
            // Any exception from restoreSession becomes null here and takes the unverified branch
            // below.
            val restored = runCatching { productSession.restoreSession() }.getOrNull()
            if (restored == null) {
                // Restore threw: keep the session intact and mark it unverified.
                sessionState.value = sessionState.value.copy(authPhase = SymetorAuthPhase.AUTH_TEMPORARILY_UNVERIFIED)
                authDiagnostic.value = AUTH_NETWORK_TEMPORARY
                return@launch
            }
            // Device metadata is reported after every restore that did not throw, whatever the
            // outcome.
            applyRestore(restored)
            reportDeviceMetadata()
        }
    }

    private fun applyRestore(restored: SymetorSessionRestore) {
        when (restored.outcome) {
            SymetorSessionOutcome.NO_SESSION -> {
                sessionState.value = SymetorSessionUiState(authPhase = SymetorAuthPhase.NO_SESSION)
                snapshot.value = SymetorSessionSnapshot()
                authDiagnostic.value = null
            }
            SymetorSessionOutcome.RESTORED,
            SymetorSessionOutcome.DEVICE_USER_DISABLED,
            SymetorSessionOutcome.DEVICE_ADMIN_DISABLED,
            -> {
                // Use the restored snapshot when present; otherwise keep the current one.
                restored.snapshot?.let { snapshot.value = SymetorSessionSnapshot.from(it) }
                // RESTORED maps to no block, which clears authDiagnostic below. For example,
                // DEVICE_ADMIN_DISABLED gives ADMIN_DISABLED and the diagnostic
                // DEVICE_ADMIN_DISABLED.
                val block = deviceBlockOf(restored.outcome)
                // displayName comes from the current state. eligible is read after the snapshot
                // may have been replaced, so it reflects the restored snapshot when there is one.
                sessionState.value = SymetorSessionUiState(
                    signedIn = true,
                    displayName = sessionState.value.displayName,
                    eligible = snapshot.value.eligible,
                    authPhase = SymetorAuthPhase.AUTHENTICATED,
                    deviceBlock = block,
                )
                authDiagnostic.value = when (block) {
                    SymetorDeviceBlock.AUTO_REPLACED -> DEVICE_AUTO_REPLACED
                    SymetorDeviceBlock.ADMIN_DISABLED -> DEVICE_ADMIN_DISABLED
                    SymetorDeviceBlock.USER_DISABLED -> DEVICE_USER_DISABLED
                    null -> null
                }
            }
            // copy keeps displayName, eligible, errorCode and deviceBlock from before; only the
            // sign-in flag, busy and phase change.
            SymetorSessionOutcome.AUTH_TEMPORARILY_UNVERIFIED -> {
                sessionState.value = sessionState.value.copy(
                    signedIn = true,
                    busy = false,
                    authPhase = SymetorAuthPhase.AUTH_TEMPORARILY_UNVERIFIED,
                )
                authDiagnostic.value = AUTH_NETWORK_TEMPORARY
            }
            // This branch only resets UI state and the snapshot. Unlike clearInvalidSession, it
            // does not call productSession.clearInvalidSession.
            SymetorSessionOutcome.AUTH_INVALID -> {
                sessionState.value = SymetorSessionUiState(
                    signedIn = false,
                    errorCode = AUTH_SESSION_EXPIRED,
                    authPhase = SymetorAuthPhase.AUTH_INVALID,
                )
                snapshot.value = SymetorSessionSnapshot()
                authDiagnostic.value = AUTH_SESSION_EXPIRED
            }
            // Auto-replacement is shown as phase AUTH_INVALID with the AUTO_REPLACED device block,
            // so the UI can tell it apart from an expired session.
            SymetorSessionOutcome.AUTO_REPLACED -> {
                sessionState.value = SymetorSessionUiState(
                    signedIn = false,
                    errorCode = DEVICE_AUTO_REPLACED,
                    authPhase = SymetorAuthPhase.AUTH_INVALID,
                    deviceBlock = SymetorDeviceBlock.AUTO_REPLACED,
                )
                snapshot.value = SymetorSessionSnapshot()
                authDiagnostic.value = DEVICE_AUTO_REPLACED
            }
        }
    }

    /**
     * Fire-and-forget. provider() is called inside runCatching, so an exception from the provider
     * or from the report is swallowed.
     */
    private fun reportDeviceMetadata() {
        val provider = deviceMetadataProvider ?: return
        viewModelScope.launch { runCatching { productSession.reportDeviceMetadata(provider()) } }
    }

    /**
     * For example, if the status is CONNECTED in mode A and the user picks B, only the warning is
     * shown and sessionMode stays A.
     */
    fun selectMode(mode: SymetorConnectionMode) {
        val state = uiState.value
        if (state.runtimeStatus == SymetorRuntimeStatus.CONNECTED && state.selectedMode != mode) {
            // Mode conflict path: surface the disconnect warning for ~1.75s
            // without disconnecting (disconnect happens only via executeAvatar).
            showHelp(mode, requiresDisconnect = true)
            return
        }
        // While a connect or disconnect is in flight, the tap is ignored: no mode change and no
        // help.
        if (SymetorAvatarPresentation.isInFlight(state.runtimeStatus)) return
        setPresentation { it.copy(sessionMode = mode) }
        showHelp(mode, requiresDisconnect = false)
    }

    fun executeAvatar() {
        // executeAction is decided by the uiState projection, so the same button connects or
        // disconnects depending on the current status.
        when (uiState.value.executeAction) {
            SymetorAvatarExecuteAction.CONNECT -> executeConnect()
            SymetorAvatarExecuteAction.DISCONNECT -> {
                clearHelp()
                commands.disconnect()
            }
            SymetorAvatarExecuteAction.NONE -> Unit
        }
    }

    private fun executeConnect() {
        val value = uiState.value
        // A new connect cycle is only started when the session projection allows it.
        if (!SymetorUiProjection.allowsNewConnectionCycle(value.session)) return
        // The mode comes from the projected selectedMode, not straight from
        // presentation.sessionMode.
        val mode = value.selectedMode
        clearHelp()
        // requestedMode is set before connect is issued. The states collector clears it once the
        // status is no longer in flight.
        setPresentation { it.copy(requestedMode = mode) }
        commands.connect(mode)
    }

    fun refreshDiagnostics() {
        // With no snapshotLoader this does nothing.
        refreshSnapshot()
    }

    /**
     * Product sign-in. Any failure leaves the state unauthenticated with a
     * public error code.
     */
    fun signIn(email: String, password: String) {
        // A whitespace-only email is rejected, but a whitespace-only password is accepted. This
        // early return never sets busy.
        if (email.isBlank() || password.isEmpty()) {
            // copy leaves signedIn and authPhase unchanged; only the error fields are set.
            sessionState.value = sessionState.value.copy(errorCode = INVALID_REQUEST)
            authDiagnostic.value = INVALID_REQUEST
            return
        }
        // busy is set before the launch, so the UI shows progress right away, unlike signOut.
        sessionState.value = sessionState.value.copy(busy = true, errorCode = null)
        viewModelScope.launch {
            runCatching { productSession.signIn(email, password) }
                .onSuccess { material ->
                    sessionState.value = SymetorSessionUiState(
                        signedIn = true,
                        displayName = material.displayName,
                        busy = false,
                        authPhase = SymetorAuthPhase.AUTHENTICATED,
                    )
                    authDiagnostic.value = null
                    // refreshEligibility and reportDeviceMetadata each launch their own coroutine;
                    // neither is awaited here.
                    refreshEligibility()
                    reportDeviceMetadata()
                }
                .onFailure { error ->
                    val code = errorCodeOf(error)
                    // Example: a SymetorProductException with code DEVICE_DISABLED gives block
                    // USER_DISABLED and diagnostic DEVICE_USER_DISABLED. Any other exception gives
                    // INTERNAL, no block and diagnostic AUTH_NETWORK_TEMPORARY.
                    sessionState.value = SymetorSessionUiState(
                        signedIn = false,
                        busy = false,
                        errorCode = code,
                        authPhase = SymetorAuthPhase.NO_SESSION,
                        deviceBlock = deviceBlockOfCode(code),
                    )
                    authDiagnostic.value = diagnosticCodeOf(code)
                }
        }
    }

    /**
     * Product sign-out. The UI reset (→ unauthenticated + [SymetorAuthPhase.NO_SESSION])
     * is applied only after the product session sign-out succeeds. On failure the
     * typed error code is surfaced and the session stays signed in.
     */
    fun signOut() {
        // canSignOut comes from the uiState projection, which is built from the core connection
        // state.
        if (!uiState.value.canSignOut) {
            // Sign-out is blocked in the current connection state.
            sessionState.value = sessionState.value.copy(errorCode = "SIGN_OUT_BLOCKED_CONNECTED")
            return
        }
        viewModelScope.launch {
            // busy is set inside the coroutine, so it first appears once the launched block
            // starts.
            sessionState.value = sessionState.value.copy(busy = true, errorCode = null)
            // On failure, copy keeps displayName, eligibility and phase, and forces signedIn back
            // to true.
            runCatching { productSession.signOut() }
                .onSuccess {
                    sessionState.value = SymetorSessionUiState(
                        signedIn = false,
                        authPhase = SymetorAuthPhase.NO_SESSION,
                    )
                    snapshot.value = SymetorSessionSnapshot()
                    authDiagnostic.value = null
                    // Drop auth-scoped view state on sign-out.
                    setPresentation { Presentation() }
                }
                .onFailure { error ->
                    sessionState.value = sessionState.value.copy(
                        signedIn = true,
                        busy = false,
                        errorCode = errorCodeOf(error),
                    )
                }
        }
    }

    /**
     * Refreshes the product eligibility view from the live control plane. A
     * failure surfaces a typed error code and diagnostic without signing out.
     * Eligibility refresh also refreshes the authenticated product snapshot.
     */
    fun refreshEligibility() {
        viewModelScope.launch {
            sessionState.value = sessionState.value.copy(busy = true, errorCode = null)
            runCatching { productSession.eligibility() }
                .onSuccess { eligibility ->
                    sessionState.value = SymetorSessionUiState(
                        signedIn = eligibility.signedIn,
                        displayName = eligibility.displayName,
                        eligible = eligibility.eligible,
                        blockedCode = eligibility.blockedBy?.name,
                        busy = false,
                        authPhase = if (eligibility.signedIn) SymetorAuthPhase.AUTHENTICATED else SymetorAuthPhase.NO_SESSION,
                        deviceBlock = deviceBlockOfCode(eligibility.blockedBy?.name),
                    )
                    // When the result is not signed in, the earlier diagnostic is kept.
                    if (eligibility.signedIn) authDiagnostic.value = null
                }
                .onFailure { error ->
                    val code = errorCodeOf(error)
                    val current = sessionState.value
                    // The device block is replaced only when the error code maps to one; otherwise
                    // the current block stays.
                    sessionState.value = current.copy(
                        busy = false,
                        errorCode = code,
                        deviceBlock = deviceBlockOfCode(code) ?: current.deviceBlock,
                    )
                    // Diagnostic only; the local session is kept.
                    authDiagnostic.value = diagnosticCodeOf(code)
                }
            // Refresh the authenticated product snapshot alongside eligibility.
            refreshSnapshot()
        }
    }

    internal fun refreshSnapshot() {
        val loader = snapshotLoader ?: return
        // The loader is captured before launching, and the launched coroutine then applies its
        // result through applySnapshotFrom.
        viewModelScope.launch { applySnapshotFrom(loader) }
    }

    /**
     * Clears the stored session after an authoritative auth failure, then resets
     * the UI to [SymetorAuthPhase.AUTH_INVALID].
     */
    internal fun clearInvalidSession(code: String) {
        viewModelScope.launch {
            // A failure to clear stored credentials is ignored; the UI reset below happens either
            // way.
            runCatching { productSession.clearInvalidSession() }
            val block = deviceBlockOfCode(code)
            sessionState.value = SymetorSessionUiState(
                signedIn = false,
                errorCode = if (block != null) code else AUTH_SESSION_EXPIRED,
                authPhase = SymetorAuthPhase.AUTH_INVALID,
                deviceBlock = block,
            )
            snapshot.value = SymetorSessionSnapshot()
            authDiagnostic.value = diagnosticCodeOf(code)
            // Auth was lost: clear locally selected mode/help/auth-scoped state.
            setPresentation { Presentation() }
        }
    }

    /**
     * Handles a core failure code: authoritative auth failures and auto-replacement
     * clear the session; device blocks only update the presentation.
     */
    internal fun onCoreFailureCode(code: String) {
        // Examples: DEVICE_ADMIN_DISABLED sets the diagnostic and the block but keeps the session.
        // UNAUTHORIZED has no block and is authoritative, so the session is cleared. Any other
        // unmapped code changes nothing.
        val block = deviceBlockOfCode(code)
        if (block != null) {
            authDiagnostic.value = diagnosticCodeOf(code)
        }
        if (code !in AUTHORITATIVE_AUTH_FAILURE_CODES && code != DEVICE_AUTO_REPLACED) {
            if (block != null) {
                sessionState.value = sessionState.value.copy(deviceBlock = block)
            }
            return
        }
        clearInvalidSession(code)
    }

    internal fun setPresentation(transform: (Presentation) -> Presentation) {
        // This read-modify-write is not atomic. viewModelScope dispatches on the main thread, so
        // the coroutines in this class do not interleave inside it.
        presentation.value = transform(presentation.value)
    }

    private fun showHelp(mode: SymetorConnectionMode, requiresDisconnect: Boolean) {
        // The previous timer is cancelled so an older help message cannot clear a newer one. For
        // example, if the user taps A and then B one second later, B's help still lasts the full
        // MODE_HELP_TRANSIENT_MS.
        helpJob?.cancel()
        setPresentation { it.copy(helpMode = mode, helpRequiresDisconnect = requiresDisconnect) }
        helpJob = viewModelScope.launch {
            delay(SymetorMessageState.MODE_HELP_TRANSIENT_MS)
            setPresentation { it.copy(helpMode = null, helpRequiresDisconnect = false) }
        }
    }

    private fun clearHelp() {
        // Cancelling the timer first stops it from running its own clear later, after newer help
        // has been shown.
        helpJob?.cancel()
        helpJob = null
        setPresentation { it.copy(helpMode = null, helpRequiresDisconnect = false) }
    }

    /** Maps a session restore outcome to a device-block presentation. */
    private fun deviceBlockOf(outcome: SymetorSessionOutcome): SymetorDeviceBlock? = when (outcome) {
        // RESTORED, and every outcome not listed, maps to null.
        SymetorSessionOutcome.DEVICE_USER_DISABLED -> SymetorDeviceBlock.USER_DISABLED
        SymetorSessionOutcome.DEVICE_ADMIN_DISABLED -> SymetorDeviceBlock.ADMIN_DISABLED
        SymetorSessionOutcome.AUTO_REPLACED -> SymetorDeviceBlock.AUTO_REPLACED
        else -> null
    }

    /** Maps the product snapshot's device access_state string to a block. */
    internal fun deviceBlockOfAccessState(accessState: String?): SymetorDeviceBlock? = when (accessState) {
        // Any other access state, including null, gives no block, so an access state never
        // produces AUTO_REPLACED.
        SymetorSessionSnapshot.ACCESS_USER_DISABLED -> SymetorDeviceBlock.USER_DISABLED
        SymetorSessionSnapshot.ACCESS_ADMIN_DISABLED -> SymetorDeviceBlock.ADMIN_DISABLED
        else -> null
    }

    /** Maps a typed control-plane error code to a device-block presentation. */
    internal fun deviceBlockOfCode(code: String?): SymetorDeviceBlock? = when (code) {
        DEVICE_AUTO_REPLACED -> SymetorDeviceBlock.AUTO_REPLACED
        // The code DEVICE_DISABLED is treated the same as DEVICE_USER_DISABLED.
        DEVICE_USER_DISABLED, "DEVICE_DISABLED" -> SymetorDeviceBlock.USER_DISABLED
        DEVICE_ADMIN_DISABLED -> SymetorDeviceBlock.ADMIN_DISABLED
        else -> null
    }

    /** Maps a typed control-plane error code to a redacted diagnostic code. */
    internal fun diagnosticCodeOf(code: String): String = when {
        // The order matters only for the first test: any authoritative code becomes
        // AUTH_SESSION_EXPIRED. Unknown codes such as INTERNAL fall through to
        // AUTH_NETWORK_TEMPORARY.
        code in AUTHORITATIVE_AUTH_FAILURE_CODES -> AUTH_SESSION_EXPIRED
        code == DEVICE_AUTO_REPLACED -> DEVICE_AUTO_REPLACED
        code == DEVICE_ADMIN_DISABLED -> DEVICE_ADMIN_DISABLED
        code == DEVICE_USER_DISABLED || code == "DEVICE_DISABLED" -> DEVICE_USER_DISABLED
        code == INVALID_CREDENTIALS -> INVALID_CREDENTIALS
        code == INVALID_REQUEST -> INVALID_REQUEST
        else -> AUTH_NETWORK_TEMPORARY
    }

    /**
     * If reading the current session throws, the result is no stored session, so the ViewModel
     * starts in NO_SESSION.
     */
    private fun hasStoredSession(): Boolean = runCatching { productSession.currentSession() != null }.getOrDefault(false)

    internal fun inFlightStatus(status: SymetorRuntimeStatus): Boolean =
        SymetorAvatarPresentation.isInFlight(status)

    internal fun connectedModeOf(state: SymetorConnectionState): SymetorConnectionMode? =
        SymetorRuntimeDisplay.connectedModeOf(state)

    /**
     * Presentation is only ever replaced through setPresentation, and the reset paths replace all
     * of its fields at once by building a new default instance.
     */
    internal data class Presentation(
        val sessionMode: SymetorConnectionMode? = null,
        val requestedMode: SymetorConnectionMode? = null,
        val helpMode: SymetorConnectionMode? = null,
        val helpRequiresDisconnect: Boolean = false,
        val connectionSuccess: Boolean = false,
    )

    companion object {
        // Upstream flows stay collected for 5000 ms after the last uiState subscriber leaves, so a
        // new subscriber within that window reuses the running collection.
        private const val STOP_TIMEOUT_MILLIS = 5_000L

        // Exceptions other than SymetorProductException, or ones without a code, become "INTERNAL".
        private fun errorCodeOf(error: Throwable): String =
            (error as? SymetorProductException)?.code?.name ?: "INTERNAL"

        /** Production factory wired from the runtime instance. */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val runtime = SymetorRuntime.requireInstance()
                // Commands and the product session both come from the same runtime instance. The
                // snapshot loader is built fresh for each ViewModel.
                SymetorConnectionViewModel(
                    states = runtime.coreController.state,
                    failures = runtime.coreController.lastFailure,
                    telemetry = runtime.dataPlaneTelemetry.evidence,
                    commands = runtime,
                    productSession = runtime.productSession,
                    snapshotLoader = SymetorSessionSnapshotLoader(
                        reader = object : SymetorProductSnapshotReader {
                            // Adapts the runtime's server API into the reader interface that
                            // SymetorSessionSnapshotLoader expects.
                            override suspend fun read(): SymetorProductSnapshot =
                                runtime.serverApi.productSnapshot()
                        },
                    ),
                    deviceMetadataProvider = { runtime.deviceMetadata.collect() },
                )
            }
        }

        private const val DEVICE_AUTO_REPLACED = "DEVICE_AUTO_REPLACED"
        private const val AUTH_SESSION_EXPIRED = "AUTH_SESSION_EXPIRED"
        private const val AUTH_NETWORK_TEMPORARY = "AUTH_NETWORK_TEMPORARY"
        // These codes clear the stored session in onCoreFailureCode, and diagnosticCodeOf turns
        // each of them into AUTH_SESSION_EXPIRED.
        internal val AUTHORITATIVE_AUTH_FAILURE_CODES = setOf(
            "AUTH_REQUIRED",
            "UNAUTHORIZED",
            "SESSION_REVOKED",
            "SESSION_INVALID",
        )

        private const val DEVICE_USER_DISABLED = "DEVICE_USER_DISABLED"
        private const val DEVICE_ADMIN_DISABLED = "DEVICE_ADMIN_DISABLED"
        private const val INVALID_CREDENTIALS = "INVALID_CREDENTIALS"
        private const val INVALID_REQUEST = "INVALID_REQUEST"
    }
}
