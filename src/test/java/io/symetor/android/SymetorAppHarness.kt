package io.symetor.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.symetor.android.app.SymetorRuntime
import io.symetor.android.start.SymetorStart
import io.symetor.android.ui.SymetorFoundationActivity
import io.symetor.stubs.SymetorStandInServer
import io.symetor.stubs.SymetorStandIns
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the app as a user does: launches the activity, types into fields, taps views by their
 * text, and waits for the background work to reach the screen. [restart] starts the app again
 * on the same device data, as after a process restart. Robolectric builds the application before
 * the test runs, so the runtime is built again once the stand-ins' settings are in place.
 */
class SymetorAppHarness {
    val server: SymetorStandInServer = SymetorStandIns.install()

    init {
        SymetorRuntime.create(RuntimeEnvironment.getApplication())
    }
    lateinit var controller: ActivityController<SymetorFoundationActivity>
    val activity: SymetorFoundationActivity get() = controller.get()

    fun launch(): SymetorAppHarness {
        controller = Robolectric.buildActivity(SymetorFoundationActivity::class.java).setup()
        idle()
        return this
    }

    fun restart(): SymetorAppHarness {
        controller.pause().stop().destroy()
        SymetorRuntime.create(RuntimeEnvironment.getApplication())
        return launch()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun texts(): List<String> = SymetorStart.visibleTexts(activity.window.decorView)

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\"", timeoutMs) { text in texts() }

    fun signIn(email: String, password: String) {
        type(R.string.login_email_hint, email)
        type(R.string.login_password_hint, password)
        tap(string(R.string.login_action_sign_in))
    }

    fun type(hintId: Int, value: String) {
        val hint = string(hintId)
        val field = views().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: fail("no field with hint \"$hint\" on ${texts()}") as Nothing
        field.setText(value)
    }

    /** Taps the shown view whose text or content description is [label]. */
    fun tap(label: String) {
        val view = views().firstOrNull { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }
            ?: fail("nothing labelled \"$label\" on ${texts()}") as Nothing
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        checkNotNull(target) { "\"$label\" is not clickable" }.performClick()
        idle()
    }

    fun views(root: View = activity.window.decorView): List<View> = when {
        !root.isShown -> emptyList()
        root is ViewGroup -> listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else -> listOf(root)
    }
}
