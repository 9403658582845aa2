/*
 * Tests startup and back navigation on the real activity: the manifest application class, a
 * signed-out first screen, and back from home versus back from an inner screen.
 */
package io.symetor.android.ui

import android.os.Looper
import io.symetor.android.R
import io.symetor.android.SymetorAppHarness
import io.symetor.android.app.SymetorApplication
import io.symetor.android.start.SymetorStart
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SymetorFoundationActivityTest {
    @Test
    fun launchesThroughTheManifestApplicationOnTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() is SymetorApplication)
        // setup() runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(SymetorFoundationActivity::class.java).setup().get()
        // A signed-out start must not end in "session expired" once the first state is handled.
        Thread.sleep(500)
        // Runs the main-thread work posted during the pause above.
        shadowOf(Looper.getMainLooper()).idle()
        val texts = SymetorStart.visibleTexts(activity.window.decorView)
        assertTrue(texts.toString(), activity.getString(R.string.login_title) in texts)
        assertTrue(texts.toString(), activity.getString(R.string.login_action_sign_in) in texts)
        assertFalse(texts.toString(), activity.getString(R.string.error_message_session_expired) in texts)
    }

    @Test
    fun backLeavesFromHomeAndReturnsHomeFromAScreenOnceTheAppIsBack() {
        val app = SymetorAppHarness().launch()
        app.signIn("demo@symetor.test", "demo-pass-1")
        val settings = app.string(R.string.nav_settings)
        // Home is recognised by the settings navigation item's content description.
        app.waitUntil("home") { app.views().any { it.contentDescription?.toString() == settings } }
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        // Back on home finishes the activity.
        assertTrue(app.activity.isFinishing)
        // Newer Android moves the task to the background instead; the user comes back to it.
        shadowOf(app.activity).resetIsFinishing()
        app.tap(settings)
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        // Back from settings does not finish the activity; it returns to home.
        assertFalse(app.activity.isFinishing)
        assertTrue(app.texts().toString(), app.views().any { it.contentDescription?.toString() == settings })
    }
}
