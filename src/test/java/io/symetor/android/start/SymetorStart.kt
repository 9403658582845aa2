package io.symetor.android.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.symetor.android.R
import io.symetor.android.SymetorAppHarness
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in Robolectric, its host here, with the stand-ins of stubs/. It builds
 * the application from the manifest, launches the launcher activity, signs in when given an email
 * and a password, prints the texts of the visible screen and saves a screenshot of the window to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SymetorStart {
    @Test
    fun start() {
        val app = SymetorAppHarness().launch()
        System.getProperty(SIGN_IN)?.split(" ")?.let { (email, password) ->
            app.signIn(email, password)
            app.waitUntil("sign-in") { app.string(R.string.login_busy) !in app.texts() }
            // The account snapshot and device registration follow the sign-in.
            Thread.sleep(2_000)
            app.idle()
        }
        val root = app.activity.window.decorView
        visibleTexts(root).forEach(::println)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    companion object {
        /** Texts of the shown views in layout order; an empty field shows its hint in brackets. */
        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is EditText && view.text.isEmpty() -> listOfNotNull(view.hint?.let { "[$it]" })
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private const val SIGN_IN = "symetor.start.signIn"

        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size == 2) System.setProperty(SIGN_IN, args.joinToString(" "))
            val result = JUnitCore.runClasses(SymetorStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
