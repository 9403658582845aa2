/*
 * Hosts the app's six screens as views inside one FrameLayout and shows exactly one of them at a
 * time, chosen from a private screen enum and the view model's UI state. Screen callbacks go to
 * the view model, the shortcuts controller or the update checker, and most of them end in render.
 * Render runs on every UI state emission, on every show call and whenever shortcut icons change.
 * It applies the sign-in gate, refreshes every screen and swaps the page. Connecting goes through
 * VPN consent first, keeping the chosen mode in pendingConnectMode until the consent result
 * arrives. Automatic and manual update checks share the manualUpdateCheckWaiting flag, so a manual
 * request made while an automatic check is running takes that check's result.
 */
package io.symetor.android.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import io.symetor.android.R
import io.symetor.android.core.SymetorConnectionMode
import io.symetor.android.ui.screens.SymetorAccountScreen
import io.symetor.android.ui.screens.SymetorDiagnosticsScreen
import io.symetor.android.ui.screens.SymetorHomeScreen
import io.symetor.android.ui.screens.SymetorLoginScreen
import io.symetor.android.ui.screens.SymetorSettingsScreen
import io.symetor.android.ui.screens.SymetorSiteEditorScreen
import io.symetor.android.ui.shortcuts.SymetorShortcutEditResult
import io.symetor.android.ui.shortcuts.SymetorShortcutsController
import io.symetor.android.ui.shortcuts.SymetorSiteIconFileCache
import io.symetor.android.ui.shortcuts.SymetorSiteIconResolver
import io.symetor.android.ui.shortcuts.SymetorSiteShortcut
import io.symetor.android.ui.shortcuts.SymetorSiteShortcutPersistence
import io.symetor.android.ui.shortcuts.SymetorSiteShortcutRules
import io.symetor.android.ui.shortcuts.SymetorSiteShortcutStore
import io.symetor.android.update.SymetorUpdateCheckResult
import io.symetor.android.update.SymetorUpdateChecker
import io.symetor.android.update.SymetorUpdateEndpoint
import io.symetor.android.update.SymetorUpdateManifest
import io.symetor.android.update.SymetorUpdatePolicy
import io.symetor.android.update.SymetorUpdatePreferences

import kotlinx.coroutines.launch

class SymetorFoundationActivity : ComponentActivity() {
    private enum class Screen { LOGIN, HOME, DIAGNOSTICS, ACCOUNT, SETTINGS, SITE_EDITOR }

    /**
     * Comes from the activity's view model store through the factory, so the same instance
     * outlives configuration changes while this activity is recreated.
     */
    private val viewModel: SymetorConnectionViewModel by viewModels { SymetorConnectionViewModel.Factory }
    /**
     * Assigned in onCreate before anything can call render; rendering earlier would throw an
     * uninitialized-property error.
     */
    private lateinit var container: FrameLayout
    /**
     * Each screen is built on first access, which is the callback wiring in onCreate, and render
     * later treats each one as a child view of the container.
     */
    private val loginScreen by lazy { SymetorLoginScreen(this) }
    private val homeScreen by lazy { SymetorHomeScreen(this) }
    private val diagnosticsScreen by lazy { SymetorDiagnosticsScreen(this) }
    private val accountScreen by lazy { SymetorAccountScreen(this) }
    private val settingsScreen by lazy { SymetorSettingsScreen(this) }
    private val siteEditorScreen by lazy { SymetorSiteEditorScreen(this) }
    /**
     * Built lazily from the shortcut store, an icon file cache in its own directory and a resolver
     * over that cache, with a localized default label passed in.
     */
    private val shortcuts by lazy {
        val preferences: SymetorSiteShortcutPersistence = SymetorSiteShortcutStore(this)
        val cache = SymetorSiteIconFileCache(SymetorSiteIconFileCache.directoryFor(this))
        SymetorShortcutsController(
            preferences,
            getString(R.string.shortcuts_default_label),
            SymetorSiteIconResolver(cache)
        )
    }
    /**
     * The page the user asked for; render may overwrite it from the signed-in flag before drawing.
     */
    private var screen = Screen.LOGIN
    /**
     * Holds the mode chosen at the moment the VPN consent dialog was launched, and is read and
     * cleared by the launcher callback.
     */
    private var pendingConnectMode: SymetorConnectionMode? = null

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the result API requires.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val selectedMode = pendingConnectMode
            // Cleared before the check, so a later consent result can never reuse an older mode.
            pendingConnectMode = null
            if (result.resultCode == RESULT_OK && selectedMode != null) {
                requestNotificationPermissionIfNeeded()
                viewModel.selectMode(selectedMode)
                viewModel.executeAvatar()
            } else {
                Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * The result is ignored; the connection goes ahead whether or not notifications are granted.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge; the insets listener below then pads the container by the system bar
        // heights so pages stay clear of the status and navigation bars, and returns the insets
        // unconsumed.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        container = FrameLayout(this)
        setContentView(container)
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(top = bars.top, bottom = bars.bottom)
            insets
        }
        loginScreen.onSignIn = { email, password -> viewModel.signIn(email, password) }
        loginScreen.onOpenWebsite = { openWebsite() }
        homeScreen.onOpenSubscription = { show(Screen.ACCOUNT) }
        homeScreen.onModeSelected = { mode -> viewModel.selectMode(mode) }
        homeScreen.onExecuteAvatar = { executeAvatar() }
        homeScreen.onOpenDiagnostics = { show(Screen.DIAGNOSTICS) }
        homeScreen.onOpenAccount = { show(Screen.ACCOUNT) }
        homeScreen.onOpenSettings = { show(Screen.SETTINGS) }
        homeScreen.onOpenSite = { openSite(it) }
        homeScreen.onManageSite = { showSiteActions(it) }
        // A null argument opens the editor for a new entry; at the limit only a toast is shown and
        // the page does not change.
        homeScreen.onAddSite = {
            if (shortcuts.canAdd) {
                siteEditorScreen.showEditor(null)
                show(Screen.SITE_EDITOR)
            } else {
                Toast.makeText(this, R.string.shortcuts_error_limit, Toast.LENGTH_SHORT).show()
            }
        }
        diagnosticsScreen.onBack = { show(Screen.HOME) }
        diagnosticsScreen.onRefresh = { viewModel.refreshDiagnostics() }
        // Passed as a lambda so the diagnostics screen reads the controller's current value each
        // time it asks.
        diagnosticsScreen.siteIconEvidence = { shortcuts.siteIconEvidence }
        accountScreen.onBack = { show(Screen.HOME) }
        accountScreen.onOpenWebsite = { openWebsite() }
        accountScreen.onSignOut = { viewModel.signOut() }
        settingsScreen.onBack = { show(Screen.HOME) }
        settingsScreen.onOpenWebsite = { openWebsite() }
        settingsScreen.onCheckForUpdate = { checkForUpdate() }
        settingsScreen.onAutoCheckChanged = { enabled -> updatePreferences.autoCheckEnabled = enabled }
        // Seeds the toggle from the stored preference; later changes are written straight back
        // through onAutoCheckChanged.
        settingsScreen.bindAutoCheck(updatePreferences.autoCheckEnabled)
        siteEditorScreen.onBack = { show(Screen.HOME) }
        siteEditorScreen.onSave = { name, url -> saveSite(name, url) }
        siteEditorScreen.onDelete = { confirmDeleteEditingSite() }
        // Icon loads can finish at any time, so the latest UI state is rendered again to show
        // them.
        shortcuts.onIconsChanged = { render(viewModel.uiState.value) }
        // Loads icons for the stored shortcuts; any icons that change come back through
        // onIconsChanged.
        shortcuts.refreshIcons()
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // On the two root pages the callback disables itself and re-dispatches the
                    // back press, so the system's default back behaviour runs; on every other page
                    // back returns to HOME.
                    if (screen == Screen.HOME || screen == Screen.LOGIN) {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        // Newer Android only moves the task to the background, so the callback
                        // must be back in place when the user returns.
                        isEnabled = true
                    } else {
                        show(Screen.HOME)
                    }
                }
            }
        )
        // Collection runs only while the activity is at least STARTED and restarts on return, so
        // the view always re-renders with the latest state.
        viewModel.bootstrapSession()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { render(it) }
            }
        }
    }

    // Connecting first asks for VPN permission when it is still needed.
    private fun executeAvatar() {
        // Works on a snapshot of the current state; DISCONNECT needs no permission and NONE does
        // nothing.
        val current = viewModel.uiState.value
        when (current.executeAction) {
            SymetorAvatarExecuteAction.CONNECT -> {
                // Only an explicit false blocks, with the copy of what blocks it; a null eligibility
                // still proceeds to connect.
                if (current.session.eligible == false) {
                    // When present returns null no toast appears, but the connect attempt is still
                    // stopped.
                    SymetorErrorPresentation.present(current.session.blockedCode)?.let {
                        Toast.makeText(this, it.messageRes, Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                // When the consent dialog has to be shown, connecting resumes in the launcher
                // callback with this same mode.
                if (!ensureVpnPermission(current.selectedMode)) return
                requestNotificationPermissionIfNeeded()
                viewModel.executeAvatar()
            }
            SymetorAvatarExecuteAction.DISCONNECT -> viewModel.executeAvatar()
            SymetorAvatarExecuteAction.NONE -> Unit
        }
    }

    private fun ensureVpnPermission(mode: SymetorConnectionMode): Boolean {
        // VpnService.prepare returns null once the user has already consented, so no dialog is
        // needed.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent == null) return true
        pendingConnectMode = mode
        vpnPermissionLauncher.launch(prepareIntent)
        return false
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun openWebsite() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://account-portal.example/account"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no app can handle the intent, the exception is swallowed and nothing is shown.
        runCatching { startActivity(intent) }
    }

    // Opens the normalized URL of the shortcut.
    private fun openSite(site: SymetorSiteShortcut) {
        // Only the first component of the normalized result is used; a null there means the URL
        // could not be normalized.
        val (canonical) = SymetorSiteShortcutRules.normalizeUrl(site.url)
        if (canonical == null) {
            Toast.makeText(this, R.string.shortcuts_open_failed, Toast.LENGTH_SHORT).show()
            return
        }
        runCatching {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(canonical)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }.onFailure {
            Toast.makeText(this, R.string.shortcuts_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    // Small in-app menu to edit or delete a shortcut.
    private fun showSiteActions(site: SymetorSiteShortcut) {
        // Item indices follow the array: 0 edits, 1 asks before deleting, and 2 (cancel) matches
        // no branch, so the list simply closes.
        AlertDialog.Builder(this)
            .setTitle(site.label)
            .setItems(
                arrayOf(
                    getString(R.string.shortcuts_menu_edit),
                    getString(R.string.shortcuts_menu_delete),
                    getString(R.string.shortcuts_menu_cancel)
                )
            ) { _, which ->
                when (which) {
                    0 -> {
                        siteEditorScreen.showEditor(site)
                        show(Screen.SITE_EDITOR)
                    }
                    1 -> confirmDeleteSite(site)
                }
            }
            .show()
    }

    // Entry from the editor's delete action; resolves the row being edited and
    // reuses the same confirmed removal.
    private fun confirmDeleteEditingSite() {
        // Returns silently when the editor has no id, meaning a new entry, or when the shortcut no
        // longer exists.
        val id = siteEditorScreen.editingId() ?: return
        val site = shortcuts.find(id) ?: return
        confirmDeleteSite(site)
    }

    private fun confirmDeleteSite(site: SymetorSiteShortcut) {
        AlertDialog.Builder(this)
            .setTitle(R.string.shortcuts_delete_confirm_title)
            .setMessage(getString(R.string.shortcuts_delete_confirm_message, site.label))
            .setNegativeButton(R.string.shortcuts_menu_cancel, null)
            .setPositiveButton(R.string.shortcuts_delete_confirm_action) { _, _ ->
                shortcuts.remove(site.id)
                // Going HOME also leaves the editor when the delete started there.
                show(Screen.HOME)
            }
            .show()
    }

    /**
     * A null editing id means a new entry, so add is used; otherwise the existing row is edited.
     */
    private fun saveSite(name: String, url: String) {
        val editingId = siteEditorScreen.editingId()
        val result =
            if (editingId == null) shortcuts.add(name, url) else shortcuts.edit(editingId, name, url)
        when (result) {
            SymetorShortcutEditResult.Saved -> show(Screen.HOME)
            is SymetorShortcutEditResult.Rejected ->
                siteEditorScreen.showProblem(result.reason)
            // A duplicate passes a null reason to the editor and keeps the editor open.
            SymetorShortcutEditResult.Duplicate -> siteEditorScreen.showProblem(null)
            // LimitReached and NotFound both return HOME without a message.
            SymetorShortcutEditResult.LimitReached -> show(Screen.HOME)
            SymetorShortcutEditResult.NotFound -> show(Screen.HOME)
        }
    }

    /**
     * Renders with the current state snapshot, so changing page never waits for a new emission.
     */
    private fun show(next: Screen) {
        screen = next
        render(viewModel.uiState.value)
    }

    private fun render(state: SymetorUiState) {
        // The sign-in gate runs before drawing: a signed-out state on SETTINGS becomes LOGIN, and
        // a signed-in state on LOGIN becomes HOME, while other pages are left as they are.
        if (!state.signedIn && screen != Screen.LOGIN) {
            screen = Screen.LOGIN
        } else if (state.signedIn && screen == Screen.LOGIN) {
            screen = Screen.HOME
        }
        // Every screen is rendered even when hidden, so switching pages shows current data; the
        // site editor is the only one not given the state.
        loginScreen.render(state)
        // The icon providers are reassigned on each render and read the controller on every call.
        homeScreen.iconBytesProvider = { shortcuts.iconBytes(it) }
        homeScreen.siteIconStateProvider = { shortcuts.iconState(it) }
        homeScreen.render(state, shortcuts.sites, shortcuts.canAdd)
        diagnosticsScreen.render(state)
        accountScreen.render(state)
        settingsScreen.render(state)
        // Every screen type is a View, so each one can be the container's page.
        val page = when (screen) {
            Screen.LOGIN -> loginScreen
            Screen.HOME -> homeScreen
            Screen.DIAGNOSTICS -> diagnosticsScreen
            Screen.ACCOUNT -> accountScreen
            Screen.SETTINGS -> settingsScreen
            Screen.SITE_EDITOR -> siteEditorScreen
        }
        // Uses reference identity and swaps only when the page is not already the sole child, so
        // repeated emissions do not detach and reattach the same view.
        if (container.childCount != 1 || container.getChildAt(0) !== page) {
            container.removeAllViews()
            container.addView(page)
        }
        // Each HOME render offers the automatic check, and the guards inside decide whether it
        // actually runs.
        if (screen == Screen.HOME) maybeAutoCheckForUpdate()
    }

    // --- App update --------------------------------------------------------
    // Tapping download hands the APK URL to the system browser; nothing is
    // downloaded or installed in-app.
    private val updatePreferences by lazy { SymetorUpdatePreferences(this) }
    /**
     * Reads the installed version on first use; the long version code is narrowed with toInt, and
     * a missing version name becomes an empty string.
     */
    private val updateChecker by lazy {
        val installed = packageManager.getPackageInfo(packageName, 0)
        SymetorUpdateChecker(
            origin = SymetorUpdateEndpoint.ORIGIN,
            currentVersionCode = PackageInfoCompat.getLongVersionCode(installed).toInt(),
            currentVersionName = installed.versionName.orEmpty()
        )
    }
    /**
     * A plain field, so a recreated activity starts at false again, and the stored timestamp and
     * policy then decide whether a check is due.
     */
    private var autoUpdateCheckStarted = false
    /**
     * Set when a manual request did not start its own check, so the automatic check's callback
     * reports to the settings screen instead.
     */
    private var manualUpdateCheckWaiting = false

    // At most once per activity instance, on the home screen, and only when the
    // policy says a check is due. Failures stay silent here.
    private fun maybeAutoCheckForUpdate() {
        if (autoUpdateCheckStarted) return
        val now = System.currentTimeMillis()
        if (!SymetorUpdatePolicy.isAutoCheckDue(
                updatePreferences.autoCheckEnabled,
                now,
                updatePreferences.lastAutoCheckEpochMs
            )
        ) {
            return
        }
        autoUpdateCheckStarted = true
        // The timestamp is saved before the result arrives, so a failed check still counts as the
        // latest automatic check.
        updatePreferences.lastAutoCheckEpochMs = now
        updateChecker.check { result ->
            runOnUiThread {
                if (manualUpdateCheckWaiting) onManualUpdateResult(result) else onAutomaticUpdateResult(result)
                // Cleared after dispatch, so only the pending manual request takes this result.
                manualUpdateCheckWaiting = false
            }
        }
    }

    private fun onAutomaticUpdateResult(result: SymetorUpdateCheckResult) {
        // Only an available update can prompt; the dialog is skipped if the checker declines or
        // this version code was already prompted, e.g. prompted for 42 and now 42 again stays
        // silent, while 43 shows the dialog.
        val available = result as? SymetorUpdateCheckResult.UpdateAvailable ?: return
        if (!updateChecker.shouldPrompt(available.manifest) ||
            available.manifest.versionCode == updatePreferences.lastPromptedVersionCode
        ) {
            return
        }
        updateChecker.markPrompted(available.manifest)
        updatePreferences.lastPromptedVersionCode = available.manifest.versionCode
        showUpdateDialog(available.manifest)
    }

    /**
     * Shows the checking state first; a manual result is always shown, with no prompted-version
     * filter.
     */
    private fun checkForUpdate() {
        settingsScreen.showUpdateChecking()
        // When check returns true, its own callback delivers the result; when it returns false,
        // the flag makes the running automatic check deliver it instead.
        manualUpdateCheckWaiting = !updateChecker.check { result ->
            runOnUiThread { onManualUpdateResult(result) }
        }
    }

    private fun onManualUpdateResult(result: SymetorUpdateCheckResult) {
        when (result) {
            is SymetorUpdateCheckResult.UpToDate ->
                settingsScreen.showUpdateUpToDate(result.currentVersionName)
            is SymetorUpdateCheckResult.UpdateAvailable -> {
                settingsScreen.showUpdateIdle()
                showUpdateDialog(result.manifest)
            }
            is SymetorUpdateCheckResult.Failed -> settingsScreen.showUpdateFailed()
        }
    }

    private fun showUpdateDialog(manifest: SymetorUpdateManifest) {
        AlertDialog.Builder(this)
            .setTitle(R.string.update_available_title)
            .setMessage(
                getString(
                    R.string.update_available_message,
                    manifest.versionName,
                    manifest.publishedAt,
                    formatReleaseNotes(manifest.releaseNotes)
                )
            )
            .setNegativeButton(R.string.update_action_later, null)
            .setPositiveButton(R.string.update_action_download) { _, _ ->
                openUpdateDownload(manifest.apkUrl)
            }
            .show()
    }

    /**
     * For example, ["Fix A", "Fix B"] becomes "· Fix A", a newline, then "· Fix B"; an empty list
     * uses the localized empty text.
     */
    private fun formatReleaseNotes(notes: List<String>): String =
        if (notes.isEmpty()) {
            getString(R.string.update_notes_empty)
        } else {
            notes.joinToString("\n") { "· $it" }
        }

    // Only https URLs are handed to the system browser/downloader.
    private fun openUpdateDownload(apkUrl: String) {
        // A parse failure or a missing scheme gives null, and null never equals "https", so it is
        // rejected like "http"; "HTTPS" passes because case is ignored.
        val scheme = runCatching { Uri.parse(apkUrl).scheme }.getOrNull()
        if (!scheme.equals("https", ignoreCase = true)) {
            Toast.makeText(this, R.string.update_open_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Any failure to start the viewer, such as no handler, shows the same failure toast.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }.onFailure { Toast.makeText(this, R.string.update_open_failed, Toast.LENGTH_SHORT).show() }
    }
}
