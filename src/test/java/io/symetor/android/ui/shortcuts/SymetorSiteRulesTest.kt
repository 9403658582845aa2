package io.symetor.android.ui.shortcuts

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * An ICO with one [size]x[size] BMP frame of [bpp] bits: the top row blue, the rest red, and the
 * top-left pixel masked out.
 */
internal fun ico(size: Int, bpp: Int, extraEntries: Int = 0): ByteArray {
    val rowBytes = (size * bpp + 31) / 32 * 4
    val maskBytes = (size + 31) / 32 * 4
    val frame = 40 + (rowBytes + maskBytes) * size
    val entries = 1 + extraEntries
    val out = ByteBuffer.allocate(6 + 16 * entries + frame).order(ByteOrder.LITTLE_ENDIAN)
    out.putShort(0).putShort(1).putShort(entries.toShort())
    out.put(size.toByte()).put(size.toByte()).put(0).put(0).putShort(1).putShort(bpp.toShort()).putInt(frame).putInt(6 + 16 * entries)
    // Extra entries claim 256x256 (stored as 0) at an offset past the end of the file.
    repeat(extraEntries) { out.put(0).put(0).put(0).put(0).putShort(1).putShort(32).putInt(frame).putInt(1 shl 20) }
    out.putInt(40).putInt(size).putInt(size * 2).putShort(1).putShort(bpp.toShort()).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)
    for (row in 0 until size) {
        val start = out.position()
        if (bpp >= 24) repeat(size) {
            // Rows are stored bottom-up, so the last stored row is the top one.
            if (row == size - 1) out.put(0xff.toByte()).put(0).put(0) else out.put(0).put(0).put(0xff.toByte())
            if (bpp == 32) out.put(0xff.toByte())
        }
        out.position(start + rowBytes)
    }
    for (row in 0 until size) {
        val start = out.position()
        if (row == size - 1) out.put(0x80.toByte())
        out.position(start + maskBytes)
    }
    return out.array()
}

class SymetorSiteRulesTest {
    @Test
    fun urlRulesNormaliseOrNameTheProblem() {
        val cases = mapOf(
            "  Example.COM/a/B?x=1#top " to "https://example.com/a/B?x=1",
            "HTTP://Host.Example:8080" to "http://host.example:8080/",
            "127.0.0.1:8080/x" to "https://127.0.0.1:8080/x",
            "Example.com:8443/a" to "https://example.com:8443/a",
        )
        cases.forEach { (raw, url) -> assertEquals(raw, url to null, SymetorSiteShortcutRules.normalizeUrl(raw)) }
        val problems = mapOf(
            "   " to SymetorSiteUrlProblem.REQUIRED,
            "https://e.example/" + "a".repeat(2031) to SymetorSiteUrlProblem.TOO_LONG,
            "https://e.example\\a" to SymetorSiteUrlProblem.MALFORMED,
            "https://bad_host.example/" to SymetorSiteUrlProblem.MALFORMED,
            "javascript:alert(1)" to SymetorSiteUrlProblem.SCHEME,
            "https://user@e.example/" to SymetorSiteUrlProblem.CREDENTIALS,
        )
        problems.forEach { (raw, problem) -> assertEquals(raw, null to problem, SymetorSiteShortcutRules.normalizeUrl(raw)) }
        assertEquals("https://e.example/" + "a".repeat(2030), SymetorSiteShortcutRules.normalizeUrl("https://e.example/" + "a".repeat(2030)).first)
    }

    @Test
    fun validationNamesBrandsAndFindsDuplicateOrigins() {
        val github = (SymetorSiteShortcutRules.validate(" ", "www.GitHub.com/me", "Website") as SymetorSiteValidation.Valid).draft
        assertEquals(SymetorSiteShortcutDraft("github.com", "https://www.github.com/me", "https://www.github.com", "github", SymetorSiteIconKind.BUILTIN, true), github)
        val plain = (SymetorSiteShortcutRules.validate("A\n  b", "https://notx.com/", "Website") as SymetorSiteValidation.Valid).draft
        assertEquals(Triple("A b", "", SymetorSiteIconKind.FALLBACK), Triple(plain.label, plain.iconKey, plain.iconKind))
        assertEquals(60, (SymetorSiteShortcutRules.validate("n".repeat(80), "e.example", "W") as SymetorSiteValidation.Valid).draft.label.length)

        val sites = SymetorSiteShortcutRules.builtInShortcuts()
        assertTrue(SymetorSiteShortcutRules.hasDuplicateOrigin(sites, "https://github.com/other"))
        assertFalse(SymetorSiteShortcutRules.hasDuplicateOrigin(sites, "http://github.com/"))
        assertFalse(SymetorSiteShortcutRules.hasDuplicateOrigin(sites, "https://github.com:8443/"))
        assertFalse(SymetorSiteShortcutRules.hasDuplicateOrigin(sites, "https://github.com/x", exceptId = "web-3"))
    }

    @Test
    fun policyRefusesPrivateLoopbackAndLocalAddresses() {
        listOf(
            "0.1.2.3", "10.1.2.3", "127.0.0.1", "169.254.1.1", "172.16.0.1", "172.31.255.255", "192.168.1.1",
            "100.64.0.1", "192.0.2.1", "198.18.0.1", "203.0.113.9", "224.0.0.1", "1.2.3", "1.2.3.256",
            "::", "::1", "::ffff:127.0.0.1", "fd00::1", "fe80::1%eth0", "ff02::1", "2001:db8::1",
        ).forEach { assertTrue(it, SymetorSiteIconPolicy.isBlockedAddress(it)) }
        listOf("8.8.8.8", "172.32.0.1", "100.128.0.1", "::ffff:8.8.8.8", "2606:4700::1")
            .forEach { assertFalse(it, SymetorSiteIconPolicy.isBlockedAddress(it)) }

        listOf("localhost", "LOCALHOST.", "intranet", "a.localhost", "printer.local", "box.lan", "db.internal", "127.0.0.1", "[::1]")
            .forEach { assertTrue(it, SymetorSiteIconPolicy.blockedHostReason(it) != null) }
        listOf("example.com", "8.8.8.8", "local.example").forEach { assertNull(it, SymetorSiteIconPolicy.blockedHostReason(it)) }

        assertEquals(SymetorSiteAddressClass.UNRESOLVED, SymetorSiteIconPolicy.classifyResolvedAddresses(emptyList()))
        assertEquals(SymetorSiteAddressClass.PRIVATE, SymetorSiteIconPolicy.classifyResolvedAddresses(listOf("8.8.8.8", "10.0.0.1")))
        assertEquals(SymetorSiteAddressClass.PUBLIC, SymetorSiteIconPolicy.classifyResolvedAddresses(listOf("8.8.8.8", "2606:4700::1")))
    }

    @Test
    fun icoDecoderReadsBottomUpFramesWithTheirMaskAndDropsWhatItCannotRead() {
        val bytes = ico(16, 24, extraEntries = 1)
        val entry = SymetorIcoDecoder.entries(bytes).single()
        assertEquals(entry, SymetorIcoDecoder.best(bytes))
        assertEquals(SymetorSiteIconImageInfo("image/x-icon", 16, 16), SymetorSiteIconPolicy.sniff(bytes))

        val decoded = SymetorIcoDecoder.decodeBmpEntry(bytes, entry)!!
        assertEquals(0x000000ff, decoded.pixels[0])
        assertEquals(0xff0000ff.toInt(), decoded.pixels[1])
        assertEquals(0xffff0000.toInt(), decoded.pixels[16])

        val palette = ico(16, 8)
        assertNull(SymetorIcoDecoder.decodeBmpEntry(palette, SymetorIcoDecoder.entries(palette).single()))
        assertTrue(SymetorIcoDecoder.entries(bytes.copyOf().also { it[2] = 2 }).isEmpty())
        assertNull(SymetorIcoDecoder.best(ico(4, 32)))
    }

    @Test
    fun sniffReadsTheLosslessWebpSize() {
        // 16x16: the 14-bit fields hold width - 1 and height - 1, packed little-endian after 0x2f.
        val webp = "RIFF\u0000\u0000\u0000\u0000WEBPVP8L\u0000\u0000\u0000\u0000".toByteArray(Charsets.US_ASCII) +
            byteArrayOf(0x2f, 0x0f, 0xc0.toByte(), 0x03, 0x00) + ByteArray(8)
        assertEquals(SymetorSiteIconImageInfo("image/webp", 16, 16), SymetorSiteIconPolicy.sniff(webp))
    }

    @Test
    fun fileCacheKeysByOriginRefusesOversizeAndEvictsTheOldestBeyondItsLimit() {
        val directory = Files.createTempDirectory("icons").toFile()
        val cache = SymetorSiteIconFileCache(directory)
        val entry = cache.write("https://a.example", "https://a.example/favicon.ico", "image/x-icon", byteArrayOf(1, 2))!!
        assertEquals(SymetorSiteIconPolicy.keyForOrigin("https://a.example"), entry.iconKey)
        assertEquals(entry, cache.read(entry.iconKey))
        assertNull(cache.read("google"))
        assertNull(cache.write("https://b.example", "i", "image/png", ByteArray(SymetorSiteIconLimits.MAX_ICON_BYTES + 1)))
        assertNull(cache.write("https://b.example", "i", "image/png", ByteArray(0)))

        val keys = (1 until SymetorSiteIconLimits.MAX_CACHED_ICONS).map { cache.write("https://s$it.example", "i", "image/png", byteArrayOf(3))!!.iconKey }
        directory.listFiles()!!.forEach { it.setLastModified(1_000_000L + keys.indexOf("site-icon:${it.name}") * 1000L) }
        val newest = cache.write("https://new.example", "i", "image/png", byteArrayOf(4))!!
        assertEquals(SymetorSiteIconLimits.MAX_CACHED_ICONS, directory.listFiles()!!.size)
        assertNull(cache.read(entry.iconKey))
        assertTrue(cache.read(keys.first()) != null && cache.read(newest.iconKey) != null)

        cache.release(newest.iconKey)
        assertNull(cache.read(newest.iconKey))
        directory.deleteRecursively()
    }
}
