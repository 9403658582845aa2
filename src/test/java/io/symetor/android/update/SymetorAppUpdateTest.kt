/*
 * Drives the app under Robolectric through SymetorAppHarness, whose local server serves whatever
 * file `app.server.updateManifest` points at. Each test swaps that file and steers the app from
 * sign-in to home to Settings. It then reads the outcome from the shown texts, from the latest
 * AlertDialog and from the next started Intent. `prefs` is built on the same application context
 * the app runs in, so a test can switch off or backdate the automatic check before launch. The
 * final test calls SymetorUpdateChecker directly, without the UI.
 */
package io.symetor.android.update

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Switch
import io.symetor.android.R
import io.symetor.android.SymetorAppHarness
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The update jobs as a user runs them: sign in, land on home, open Settings. */
@RunWith(RobolectricTestRunner::class)
class SymetorAppUpdateTest {
    private val app = SymetorAppHarness()
    private val defaultManifest = app.server.updateManifest
    private val prefs = SymetorUpdatePreferences(RuntimeEnvironment.getApplication())

    @After
    fun restoreManifest() {
        app.server.updateManifest = defaultManifest
    }

    /**
     * Builds a manifest whose versionName follows the code, e.g. 2 gives "2.0.0"; the default
     * empty notes array is what yields the update_notes_empty text in the dialog.
     */
    private fun manifest(code: Int, notes: String = "[]") =
        """{"schema":1,"platform":"android","versionCode":$code,"versionName":"$code.0.0","publishedAt":"2026-12-01",""" +
            """"apkUrl":"https://127.0.0.1/symetor.apk","sha256":"${"0".repeat(64)}","releaseNotes":$notes}"""

    private fun serve(body: String) {
        // Any body, even an empty or non-JSON one, is written to a real temp file, so failures
        // come from parsing the body and not from a missing file.
        app.server.updateManifest = File.createTempFile("latest", ".json").apply { deleteOnExit(); writeText(body) }
    }

    private fun home(): SymetorAppHarness {
        val settings = app.string(R.string.nav_settings)
        // Home counts as loaded once some view carries the Settings label as its content
        // description; the wait fails with "home" in its message if that never happens.
        app.waitUntil("home") { app.views().any { it.contentDescription?.toString() == settings } }
        return app
    }

    private fun signedInSettings(): SymetorAppHarness {
        app.launch().signIn("demo@symetor.test", "demo-pass-1")
        home().tap(app.string(R.string.nav_settings))
        return app
    }

    private fun dialog(): AlertDialog {
        // Waits until the newest dialog is actually showing. An older dialog is returned only if
        // it is still the newest one and still shown.
        app.waitUntil("the update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * single() fails the test if Settings shows no Switch or more than one.
     */
    private fun switch() = app.views().filterIsInstance<Switch>().single()

    @Test
    fun checkWithTheRunningVersionSaysUpToDate() {
        signedInSettings().tap(app.string(R.string.settings_check_update))
        app.waitForText(app.string(R.string.update_up_to_date_format, "1.0.0"))
    }

    @Test
    fun checkComparesWithTheInstalledVersion() {
        val context = RuntimeEnvironment.getApplication()
        // Changes the installed package info before launch, so both the Settings labels and the
        // check must read 2 / "2.0.0" from the package manager.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            longVersionCode = 2
            versionName = "2.0.0"
        }
        // Keeps the home screen's automatic check from raising a prompt that would get in the way
        // of the manual one.
        prefs.autoCheckEnabled = false
        serve(manifest(2))
        signedInSettings()
        assertTrue(app.texts().toString(), listOf("Version 2.0.0", "Build 2").all { it in app.texts() })
        app.tap(app.string(R.string.settings_check_update))
        app.waitForText(app.string(R.string.update_up_to_date_format, "2.0.0"))
    }

    @Test
    fun checkWithANewerVersionShowsTheDialogThatOpensTheDownloadOrCloses() {
        prefs.autoCheckEnabled = false
        serve(manifest(2, """["Fix","Speed"]"""))
        signedInSettings().tap(app.string(R.string.settings_check_update))
        var shown = dialog()
        // The notes array ["Fix","Speed"] must appear as bullet lines "· Fix\n· Speed" inside the
        // message.
        assertEquals(app.string(R.string.update_available_message, "2.0.0", "2026-12-01", "· Fix\n· Speed"), shadowOf(shown).message)
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        val view = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://127.0.0.1/symetor.apk", view.dataString)

        serve(manifest(3))
        app.tap(app.string(R.string.settings_check_update))
        // Waits for a dialog that is a different object from the first one, so dialog() cannot
        // hand back the stale first prompt.
        app.waitUntil("a second dialog") { ShadowAlertDialog.getLatestAlertDialog() !== shown }
        shown = dialog()
        assertEquals(app.string(R.string.update_available_message, "3.0.0", "2026-12-01", app.string(R.string.update_notes_empty)), shadowOf(shown).message)
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.idle()
        assertFalse(shown.isShowing)
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun aFailedCheckSaysSoEvenWhenTheAutomaticCheckWasStillRunning() {
        // The server holds the automatic check of the home screen until the user has tapped
        // "check"; then it answers 404.
        val gate = CountDownLatch(1)
        app.server.updateManifest = object : File("stubs/no-such-manifest.json") {
            // Every server lookup blocks for up to 20 seconds until the gate opens, and the result
            // of await is ignored. The path does not exist, so once released each lookup reports
            // no file.
            override fun isFile(): Boolean = gate.await(20, TimeUnit.SECONDS).let { super.isFile() }
        }
        val checking = RuntimeEnvironment.getApplication().getString(R.string.settings_check_update_running)
        try {
            signedInSettings().tap(app.string(R.string.settings_check_update))
            assertTrue(app.texts().toString(), checking in app.texts())
        } finally {
            // Opens the gate even if the assertion above fails, so no server thread is left
            // waiting.
            gate.countDown()
        }
        app.waitForText(app.string(R.string.update_check_failed))
        assertFalse(checking in app.texts())
    }

    @Test
    fun theAutomaticCheckPromptsOncePerVersionAcrossRestarts() {
        val served = AtomicInteger()
        val file = File.createTempFile("latest", ".json").apply { deleteOnExit(); writeText(manifest(2)) }
        app.server.updateManifest = object : File(file.path) {
            // The comparison is always true for a positive count, so this override only counts the
            // lookups and serves the file unchanged.
            override fun isFile(): Boolean = served.incrementAndGet() > 0 && super.isFile()
        }
        app.launch().signIn("demo@symetor.test", "demo-pass-1")
        home()
        val prompt = dialog()
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.idle()

        // A day later the app starts again and checks again: the same version is not offered twice.
        prefs.lastAutoCheckEpochMs -= SymetorUpdatePolicy.AUTO_CHECK_INTERVAL_MS
        app.restart()
        home().waitUntil("the second automatic check") { served.get() == 2 }
        // Gives a late prompt about a second to appear. The newest dialog must still be the
        // dismissed first one, so version 2 is not offered twice.
        repeat(50) { Thread.sleep(20); app.idle() }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === prompt && !prompt.isShowing)
    }

    @Test
    fun theAutoCheckSwitchIsKeptAcrossRestartsAndStopsTheAutomaticCheck() {
        signedInSettings()
        assertTrue(switch().isChecked)
        switch().performClick()
        // Backdating makes an automatic check due if the switch were still on, so an unchanged
        // timestamp after restart shows that no check ran.
        prefs.lastAutoCheckEpochMs -= SymetorUpdatePolicy.AUTO_CHECK_INTERVAL_MS
        val lastCheck = prefs.lastAutoCheckEpochMs

        app.restart()
        home().tap(app.string(R.string.nav_settings))
        assertFalse(switch().isChecked)
        assertEquals(lastCheck, prefs.lastAutoCheckEpochMs)
    }

    @Test
    fun checkerReportsEachKindOfFailure() {
        val up = app.server.origin
        fun check(origin: String = up): SymetorUpdateCheckResult {
            var result: SymetorUpdateCheckResult? = null
            // The executor runs the job on the calling thread, so the callback has set `result`
            // before check returns and `result!!` cannot fail on timing.
            SymetorUpdateChecker(origin = origin, currentVersionCode = 1, currentVersionName = "1.0.0", executor = Executor { it.run() })
                .check { result = it }
            return result!!
        }
        fun failure(origin: String = up) = (check(origin) as SymetorUpdateCheckResult.Failed).failure

        // Port 1 on loopback refuses the connection; plain http against the https server also
        // fails below the HTTP layer, and both count as NETWORK_ERROR.
        assertEquals(SymetorUpdateFailure.NETWORK_ERROR, failure("https://127.0.0.1:1"))
        assertEquals(SymetorUpdateFailure.NETWORK_ERROR, failure(up.replace("https", "http")))
        app.server.updateManifest = File("stubs/no-such-manifest.json")
        assertEquals(SymetorUpdateFailure.HTTP_ERROR, failure())
        for (body in listOf("not json", "[]", "\"x\"", "")) {
            serve(body)
            assertEquals(body, SymetorUpdateFailure.INVALID_JSON, failure())
        }
        // A schema of 2 is rejected, and so is a valid manifest followed by 65,536 spaces, so the
        // body size is limited as well as its fields.
        for (body in listOf(manifest(2).replace("\"schema\":1", "\"schema\":2"), manifest(2) + " ".repeat(65_536))) {
            serve(body)
            assertEquals(SymetorUpdateFailure.INVALID_MANIFEST, failure())
        }
        serve(manifest(1))
        // A served code equal to the current code 1 counts as up to date and carries the current
        // versionName.
        assertEquals(SymetorUpdateCheckResult.UpToDate("1.0.0"), check())
        serve(manifest(2))
        assertEquals(2, (check() as SymetorUpdateCheckResult.UpdateAvailable).manifest.versionCode)
    }
}
