package io.symetor.android.ui.shortcuts

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.sun.net.httpserver.HttpServer
import io.symetor.android.R
import io.symetor.android.ui.components.SymetorSiteGridView
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The icon path as the app joins it (controller, resolver, transport, policy, decoder, file cache,
 * grid), with the resolver's DNS and transport pointed at a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SymetorSiteIconFetchTest {
    @Test
    fun anIconIsFetchedFromThePageThenFaviconCheckedDecodedCachedAndShownAndPrivateHostsAreRefused() {
        val requests = Collections.synchronizedList(mutableListOf<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val (status, type, body) = when (exchange.requestURI.path) {
                "/" -> Triple(200, "text/html", """<head><link rel="icon" sizes="32x32" href="/i.png?v=2"></head>""".toByteArray())
                "/favicon.ico" -> Triple(200, "image/x-icon", ico(16, 32))
                else -> Triple(404, "text/plain", "missing".toByteArray())
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val context = RuntimeEnvironment.getApplication()
        val directory = File(context.cacheDir, "icons")
        val http = SymetorSiteIconHttpTransport()
        val resolver = SymetorSiteIconResolver(
            cache = SymetorSiteIconFileCache(directory),
            dns = { host -> if (host == "site.example") SymetorSiteAddressClass.PUBLIC else SymetorSiteAddressClass.PRIVATE },
            transport = { url, accept, max ->
                http.get(url.replace("https://site.example", "http://127.0.0.1:${server.address.port}"), accept, max)
            },
        )
        val controller = SymetorShortcutsController(SymetorSiteShortcutStore(context), "Website", resolver)
        val grid = SymetorSiteGridView(context).apply {
            iconBytes = controller::iconBytes
            iconState = controller::iconState
        }
        controller.onIconsChanged = { grid.render(controller.sites, controller.canAdd) }
        try {
            controller.add("", "https://site.example/")
            controller.add("", "https://intranet.example/")
            val deadline = System.currentTimeMillis() + 15_000
            while (controller.siteIconEvidence.origin != "https://intranet.example" || controller.siteIconEvidence.state == "LOADING") {
                shadowOf(Looper.getMainLooper()).idle()
                check(System.currentTimeMillis() < deadline) { "no icon result: ${controller.siteIconEvidence}" }
                Thread.sleep(20)
            }
        } finally {
            server.stop(0)
        }

        val site = controller.sites.first { it.label == "site.example" }
        assertEquals(SymetorSiteIconState.REAL_ICON, controller.iconState(site))
        assertEquals(SymetorSiteIconPolicy.keyForOrigin("https://site.example") to SymetorSiteIconKind.CACHE, site.iconKey to site.iconKind)
        assertEquals(listOf("/", "/i.png?v=2", "/favicon.ico"), requests)
        assertTrue(File(directory, site.iconKey.removePrefix("site-icon:")).isFile)
        val icon = cellIcon(grid, "site.example").drawable as BitmapDrawable
        assertEquals(16, icon.bitmap.width)

        val intranet = controller.sites.first { it.label == "intranet.example" }
        assertEquals(SymetorSiteIconState.FALLBACK, controller.iconState(intranet))
        assertEquals(SymetorSiteIconEvidence("FALLBACK", "https://intranet.example", "DNS", "PRIVATE_BLOCKED"), controller.siteIconEvidence)
        assertEquals(R.drawable.ic_brand_globe, shadowOf(cellIcon(grid, "intranet.example").drawable).createdFromResId)

        var loopback: SymetorSiteIconOutcome? = null
        resolver.acquire("http://127.0.0.1:${server.address.port}/") { loopback = it }
        assertEquals(SymetorSiteIconOutcome.Failure(SymetorSiteIconStage.DNS, SymetorSiteIconFailure.PRIVATE_ADDRESS_BLOCKED), loopback)
    }

    private fun cellIcon(grid: SymetorSiteGridView, label: String): ImageView {
        fun find(view: android.view.View): android.view.View? = when {
            view is LinearLayout && view.contentDescription == label -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val cell = find(grid) as LinearLayout
        return (cell.getChildAt(0) as FrameLayout).getChildAt(0) as ImageView
    }
}
