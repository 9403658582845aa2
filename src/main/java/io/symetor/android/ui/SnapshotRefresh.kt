/*
 * Loads a session snapshot and folds the outcome into the view model. A loaded result replaces the
 * snapshot and the device block. Auth failure codes clear the session, and device codes set a
 * block. Anything else marks a signed-in user as temporarily unverified.
 */
package io.symetor.android.ui

internal suspend fun SymetorConnectionViewModel.applySnapshotFrom(loader: SymetorSessionSnapshotLoader) {
    val result = loader.load()
    if (result.loaded) {
        snapshot.value = result
        val block = deviceBlockOfAccessState(result.deviceAccessState)
        if (block != sessionState.value.deviceBlock) {
            sessionState.value = sessionState.value.copy(deviceBlock = block)
        }
        return
    }
    // A failed load with no failure code changes nothing.
    val code = result.failureCode ?: return
    if (code in SymetorConnectionViewModel.AUTHORITATIVE_AUTH_FAILURE_CODES) {
        clearInvalidSession(code)
        return
    }
    deviceBlockOfCode(code)?.let { block ->
        if (code == "DEVICE_AUTO_REPLACED") {
            clearInvalidSession(code)
        } else {
            sessionState.value = sessionState.value.copy(deviceBlock = block)
            authDiagnostic.value = diagnosticCodeOf(code)
        }
        return
    }
    // Any other failure is treated as a temporary network problem.
    sessionState.value = sessionState.value.copy(
        authPhase = if (sessionState.value.signedIn) {
            SymetorAuthPhase.AUTH_TEMPORARILY_UNVERIFIED
        } else {
            sessionState.value.authPhase
        }
    )
    authDiagnostic.value = "AUTH_NETWORK_TEMPORARY"
}
