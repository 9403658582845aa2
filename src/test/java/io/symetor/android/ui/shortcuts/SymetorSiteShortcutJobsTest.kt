package io.symetor.android.ui.shortcuts

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import io.symetor.android.R
import io.symetor.android.SymetorAppHarness
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The site jobs on the home screen, run through the activity as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SymetorSiteShortcutJobsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val seeds = listOf("Google", "YouTube", "X", "GitHub", "Wikipedia", "ChatGPT", "Claude Code")

    private fun home(): SymetorAppHarness = SymetorAppHarness().launch().also {
        it.signIn("demo@symetor.test", "demo-pass-1")
        it.waitForText(it.string(R.string.shortcuts_add))
    }

    private fun stored(): List<SymetorSiteShortcut> =
        SymetorSiteShortcutCodec.decode(
            context.getSharedPreferences("symetor.ui.shortcuts", Context.MODE_PRIVATE).getString("symetor.site.shortcuts.v1", null),
            allowEmpty = true,
        ).orEmpty()

    private fun SymetorAppHarness.cellIcon(label: String): ImageView {
        val cell = views().first { it is LinearLayout && it.isClickable && it.contentDescription == label } as LinearLayout
        return (cell.getChildAt(0) as FrameLayout).getChildAt(0) as ImageView
    }

    private fun SymetorAppHarness.resId(label: String) = shadowOf(cellIcon(label).drawable).createdFromResId

    private fun SymetorAppHarness.manage(label: String, item: Int) {
        views().first { it.isClickable && it.contentDescription == label }.performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        idle()
    }

    private fun SymetorAppHarness.confirm() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun SymetorAppHarness.save(name: String, url: String) {
        val (nameField, urlField) = views().filterIsInstance<EditText>()
        nameField.setText(name)
        urlField.setText(url)
        tap(string(R.string.shortcuts_action_save))
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun firstStartShowsTheDefaultsWithTheirBrandIconsAndKeepsThemAcrossARestart() {
        val app = home()
        assertTrue(app.texts().toString(), app.texts().containsAll(seeds))
        assertEquals(R.drawable.ic_brand_google, app.resId("Google"))
        assertEquals(R.drawable.ic_brand_claude_code, app.resId("Claude Code"))
        assertEquals(seeds, stored().map { it.label })

        app.restart()
        app.waitForText(app.string(R.string.shortcuts_add))
        assertEquals(seeds, stored().map { it.label })
        assertTrue(app.texts().containsAll(seeds))
    }

    @Test
    fun addSavesANormalisedSiteAndShowsEachProblem() {
        val app = home()
        app.tap(app.string(R.string.shortcuts_add))
        app.save("  My   Site ", "Example.COM/path?q=1#top")
        assertTrue(app.texts().toString(), "My Site" in app.texts())
        assertEquals("https://example.com/path?q=1", stored().last().url)

        app.tap(app.string(R.string.shortcuts_add))
        for ((url, copy) in listOf(
            "" to R.string.shortcuts_error_required,
            "ftp://files.example/" to R.string.shortcuts_error_scheme,
            "https://user:secret@site.example/" to R.string.shortcuts_error_credentials,
            "https://site.example/" + "a".repeat(2048) to R.string.shortcuts_error_too_long,
            "https://example.com/other" to R.string.shortcuts_error_duplicate,
        )) {
            app.save("Name", url)
            assertTrue("$url: ${app.texts()}", app.string(copy) in app.texts())
        }
        assertEquals(8, stored().size)

        SymetorSiteShortcutStore(context).save(
            (0 until SymetorSiteShortcutRules.MAX_COUNT).map {
                SymetorSiteShortcut("s$it", "Site $it", "https://s$it.example/", "https://s$it.example", "", SymetorSiteIconKind.FALLBACK, false, it)
            },
        )
        app.restart()
        app.waitForText("Site 0")
        app.tap(app.string(R.string.shortcuts_add))
        assertEquals(app.string(R.string.shortcuts_error_limit), ShadowToast.getTextOfLatestToast())
        assertFalse(app.texts().contains(app.string(R.string.shortcuts_action_save)))
    }

    @Test
    fun editSavesTheNewNameAndUrlAndKeepsTheFetchedIcon() {
        val origin = "https://chatgpt.com"
        assertTrue(SymetorSiteIconFileCache(SymetorSiteIconFileCache.directoryFor(context)).write(origin, "$origin/favicon.ico", "image/png", png()) != null)
        val app = home()
        app.waitUntil("the cached icon") { app.cellIcon("ChatGPT").drawable is BitmapDrawable }

        app.manage("ChatGPT", 0)
        app.save("Chat", "chatgpt.com/c")
        val site = stored().first { it.id == "web-5" }
        assertEquals("Chat" to "https://chatgpt.com/c", site.label to site.url)
        assertEquals(SymetorSiteIconPolicy.keyForOrigin(origin) to SymetorSiteIconKind.CACHE, site.iconKey to site.iconKind)
        assertTrue(app.cellIcon("Chat").drawable is BitmapDrawable)
    }

    @Test
    fun deleteFromTheMenuAndFromTheEditorAfterConfirming() {
        val app = home()
        app.manage("GitHub", 1)
        assertTrue("GitHub" in app.texts())
        app.confirm()
        assertFalse("GitHub" in app.texts())

        app.manage("YouTube", 0)
        app.tap(app.string(R.string.shortcuts_action_delete))
        app.confirm()
        assertTrue(app.texts().containsAll(listOf("Google", "X", "Wikipedia")))
        assertEquals(listOf("Google", "X", "Wikipedia", "ChatGPT", "Claude Code"), stored().map { it.label })
    }

    @Test
    fun openSendsTheNormalisedUrlAndABadStoredUrlShowsTheToast() {
        SymetorSiteShortcutStore(context).save(
            listOf(
                SymetorSiteShortcut("a", "Docs", "HTTPS://Docs.Example/Guide#intro", "https://docs.example", "", SymetorSiteIconKind.FALLBACK, false, 0),
                SymetorSiteShortcut("b", "Files", "ftp://files.example/", "ftp://files.example", "", SymetorSiteIconKind.FALLBACK, false, 1),
            ),
        )
        val app = home()
        app.tap("Docs")
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://docs.example/Guide", intent.action to intent.dataString)

        app.tap("Files")
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertEquals(app.string(R.string.shortcuts_open_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anIconThatCannotBeFetchedHereShowsTheFallbackAndTheDiagnosticsRowSaysWhy() {
        val app = home()
        app.tap(app.string(R.string.nav_diagnostics))
        val settled = Regex("^(REAL_ICON|FALLBACK) / https://chatgpt.com / ")
        app.waitUntil("the seed's icon run") { app.texts().any { settled.containsMatchIn(it) } }
        app.tap(app.string(R.string.nav_back))

        app.tap(app.string(R.string.shortcuts_add))
        app.save("", "https://site.invalid/")
        app.tap(app.string(R.string.nav_diagnostics))
        app.waitForText("FALLBACK / https://site.invalid / DNS / DNS_FAILED")
        app.tap(app.string(R.string.nav_back))
        assertEquals(R.drawable.ic_brand_globe, app.resId("site.invalid"))
    }
}
