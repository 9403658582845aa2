/*
 * Stateless helpers for fetching site icons: they derive cache keys from origins, screen hostnames
 * and IP addresses against private and reserved ranges, map fetch outcomes to short labels, pull
 * ranked icon URLs out of HTML link tags, and read the format and size from image header bytes.
 * The object holds no fields, so its only shared inputs are the constants in
 * SymetorSiteIconLimits, and no call order is required. The screening functions treat input they
 * cannot parse as blocked instead of letting it through.
 */
package io.symetor.android.ui.shortcuts

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object SymetorSiteIconPolicy {
    /**
     * Hashes the origin with SHA-256 into 64 hex characters and keeps the first 32, which is the
     * first 16 digest bytes. Equal origin strings therefore always map to the same key.
     */
    fun keyForOrigin(origin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(origin.toByteArray())
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        return "${SymetorSiteIconLimits.KEY_PREFIX}${digest.take(32)}"
    }

    /**
     * Accepts only the shape keyForOrigin produces: the prefix followed by exactly 32 lowercase
     * hex digits. Uppercase digits or any other length fail the match.
     */
    fun isSiteIconKey(value: String): Boolean {
        return value.matches(Regex("^${SymetorSiteIconLimits.KEY_PREFIX}[0-9a-f]{32}$"))
    }

    fun blockedHostReason(hostname: String): String? {
        // Lowercasing and dropping one trailing dot make "Example.COM." compare the same as
        // "example.com".
        val host = hostname.lowercase(Locale.US).removeSuffix(".")
        if (host.isEmpty() || host.length > 253) return "host"
        // An IP literal is judged only by address range, so an allowed literal returns null
        // without the suffix check below.
        if (isIpLiteral(host)) return if (isBlockedAddress(host)) "address" else null
        // A single-label name such as "intranet" has no dot and is refused outright.
        if (!host.contains(".")) return "address"
        return SymetorSiteIconLimits.BLOCKED_HOST_SUFFIXES
            .firstOrNull { suffix -> host == suffix || host.endsWith(".$suffix") }
            ?.let { "address" }
    }

    fun isBlockedAddress(address: String): Boolean {
        val value = address.lowercase(Locale.US).substringBefore('%')
        if (value.contains(':')) return isBlockedIpv6(value)

        val octets = value.split('.')
        if (octets.size != 4) return true
        // The return inside this map lambda exits isBlockedAddress itself, because map is inline.
        val numbers = octets.map { octet ->
            if (!octet.matches(Regex("^\\d{1,3}$"))) return true
            octet.toInt().takeIf { it <= 255 } ?: return true
        }
        val a = numbers[0]
        val b = numbers[1]
        val c = numbers[2]
        return a == 0 ||
            a == 10 ||
            a == 127 ||
            (a == 169 && b == 254) ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 100 && b in 64..127) ||
            (a == 192 && b == 0 && c == 0) ||
            (a == 192 && b == 0 && c == 2) ||
            (a == 198 && (b == 18 || b == 19)) ||
            (a == 198 && b == 51 && c == 100) ||
            (a == 203 && b == 0 && c == 113) ||
            a >= 224
    }

    private fun isBlockedIpv6(compact: String): Boolean {
        if (compact == "::" || compact == "::1") return true
        val v4 = Regex("^::ffff:(\\d{1,3}(?:\\.\\d{1,3}){3})$").find(compact)
        if (v4 != null) return isBlockedAddress(v4.groupValues[1])
        // A leading "::" leaves an empty first group, which is read as 0. A group that is not hex
        // makes the whole address blocked.
        val first = compact.substringBefore(':').let { value ->
            if (value.isEmpty()) 0 else value.toIntOrNull(16) ?: return true
        }
        // The masks test the unique-local, link-local and multicast prefixes; "fd12::1" gives
        // 0xfd12 and 0xfe00 = 0xfc00, so it is blocked. The documentation prefix is matched on the
        // text.
        return (first and 0xfe00) == 0xfc00 ||
            (first and 0xffc0) == 0xfe80 ||
            (first and 0xff00) == 0xff00 ||
            compact.startsWith("2001:db8")
    }

    private fun isIpLiteral(host: String): Boolean {
        return host.matches(Regex("^\\d{1,3}(?:\\.\\d{1,3}){3}$")) || host.contains(':')
    }

    fun classifyResolvedAddresses(addresses: List<String?>): SymetorSiteAddressClass {
        if (addresses.isEmpty()) return SymetorSiteAddressClass.UNRESOLVED
        // Without any resolved entry the host counts as unresolved; a missing entry among resolved ones counts as private.
        if (addresses.none { it != null }) return SymetorSiteAddressClass.UNRESOLVED
        if (addresses.any { it == null || isBlockedAddress(it) }) return SymetorSiteAddressClass.PRIVATE
        return SymetorSiteAddressClass.PUBLIC
    }

    fun originLabel(scheme: String, host: String): String = "$scheme://$host"

    fun originLabel(origin: String): String {
        return runCatching {
            val uri = URI(origin)
            val scheme = uri.scheme?.lowercase(Locale.US) ?: return@runCatching origin
            val host = uri.host?.lowercase(Locale.US) ?: return@runCatching origin
            originLabel(scheme, host)
        }.getOrDefault(origin)
    }

    /**
     * The when has no else branch, so a new SymetorSiteIconFailure constant will not compile until
     * it gets a label here. Two labels are shorter than their enum names.
     */
    fun resultLabel(outcome: SymetorSiteIconOutcome): String {
        return when (outcome) {
            is SymetorSiteIconOutcome.Success -> "PASS"
            is SymetorSiteIconOutcome.Failure -> when (outcome.reason) {
                SymetorSiteIconFailure.INVALID_URL -> "INVALID_URL"
                SymetorSiteIconFailure.DNS_RESOLUTION_FAILED -> "DNS_FAILED"
                SymetorSiteIconFailure.PRIVATE_ADDRESS_BLOCKED -> "PRIVATE_BLOCKED"
                SymetorSiteIconFailure.CLEARTEXT_NOT_ALLOWED -> "CLEARTEXT_NOT_ALLOWED"
                SymetorSiteIconFailure.HTTP_STATUS -> "HTTP_STATUS"
                SymetorSiteIconFailure.TIMEOUT -> "TIMEOUT"
                SymetorSiteIconFailure.NETWORK_FAILED -> "NETWORK_FAILED"
                SymetorSiteIconFailure.FORMAT_UNSUPPORTED -> "FORMAT_UNSUPPORTED"
                SymetorSiteIconFailure.DECODE_FAILED -> "DECODE_FAILED"
                SymetorSiteIconFailure.CACHE_WRITE_FAILED -> "CACHE_WRITE_FAILED"
            }
        }
    }

    fun stageLabel(outcome: SymetorSiteIconOutcome): String {
        return when (outcome) {
            is SymetorSiteIconOutcome.Success -> "NONE"
            is SymetorSiteIconOutcome.Failure -> outcome.stage.name
        }
    }

    /**
     * Only DNS, timeout and network failures count as transient; every other reason, including
     * HTTP status, is final.
     */
    fun isRetryable(reason: SymetorSiteIconFailure): Boolean = when (reason) {
        SymetorSiteIconFailure.DNS_RESOLUTION_FAILED,
        SymetorSiteIconFailure.TIMEOUT,
        SymetorSiteIconFailure.NETWORK_FAILED -> true
        else -> false
    }

    /**
     * Returns an empty list when baseUrl does not parse. Each href is resolved against the base,
     * and only http and https results are kept.
     */
    fun parseCandidates(html: String, baseUrl: String): List<String> {
        val base = runCatching { URI(baseUrl) }.getOrNull() ?: return emptyList()
        val parsed = mutableListOf<Pair<String, Int>>()
        val seen = mutableSetOf<String>()
        Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(html).forEach { match ->
            val tag = match.value
            val rel = attribute(tag, "rel")?.lowercase(Locale.US) ?: return@forEach
            if (!rel.contains("icon") && !rel.contains("apple-touch-icon") && !rel.contains("shortcut")) return@forEach
            val raw = attribute(tag, "href")?.trim().orEmpty()
            if (raw.isEmpty()) return@forEach
            val candidate = runCatching { base.resolve(raw).toString() }.getOrNull() ?: return@forEach
            val scheme = runCatching { URI(candidate).scheme?.lowercase(Locale.US) }.getOrNull()
            if (scheme != "http" && scheme != "https") return@forEach
            // The fragment is removed before deduplication, so "a.ico#x" and "a.ico#y" count once,
            // and the URL without its fragment is what gets returned.
            val key = candidate.substringBefore('#')
            if (!seen.add(key)) return@forEach

            // Touch icons and declared sizes between 32 and 256 px rank higher.
            var score = if (rel.contains("apple-touch-icon")) 1 else 0
            val sizes = attribute(tag, "sizes")?.lowercase(Locale.US).orEmpty()
            val size = Regex("(\\d+)\\s*x\\s*(\\d+)").find(sizes)
            // Only the first number of the first WxH pair is used. A touch icon with sizes
            // "180x180" scores 1+3=4, "64x64" scores 2, and "16x16" or no sizes scores 0.
            val px = size?.groupValues?.get(1)?.toIntOrNull() ?: 0
            if (px in 32..256) score += if (px >= 128) 3 else 2
            parsed += key to score
        }
        // sortedByDescending is stable, so candidates with equal scores keep their document order
        // before the list is capped.
        return parsed.sortedByDescending { it.second }.take(SymetorSiteIconLimits.MAX_CANDIDATE_ICONS).map { it.first }
    }

    private fun attribute(tag: String, name: String): String? {
        // Accepts double-quoted, single-quoted or bare values, and the first match in the tag
        // wins. An empty quoted value leaves all three groups empty and yields "".
        val pattern = "\\b$name\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))"
        val match = Regex(pattern, RegexOption.IGNORE_CASE).find(tag) ?: return null
        return match.groupValues[2].ifEmpty {
            match.groupValues[3].ifEmpty { match.groupValues[4] }
        }
    }

    /**
     * Tries each format in turn and the first header that matches wins. The result is null when no
     * format recognises the bytes.
     */
    fun sniff(bytes: ByteArray): SymetorSiteIconImageInfo? {
        return pngInfo(bytes)
            ?: jpegInfo(bytes)
            ?: gifInfo(bytes)
            ?: webpInfo(bytes)
            ?: bmpInfo(bytes)
            ?: icoInfo(bytes)
    }

    /**
     * Masking with 0xff undoes the sign extension of Kotlin's signed Byte before the bytes are
     * combined.
     */
    private fun u16be(bytes: ByteArray, at: Int): Int = bytes[at].toInt().and(0xff).shl(8) or bytes[at + 1].toInt().and(0xff)
    private fun u16le(bytes: ByteArray, at: Int): Int = bytes[at].toInt().and(0xff) or bytes[at + 1].toInt().and(0xff).shl(8)
    /**
     * The result is an Int, so a value with its top bit set comes out negative.
     */
    private fun u32be(bytes: ByteArray, at: Int): Int {
        return bytes[at].toInt().and(0xff).shl(24) or bytes[at + 1].toInt().and(0xff).shl(16) or
            bytes[at + 2].toInt().and(0xff).shl(8) or bytes[at + 3].toInt().and(0xff)
    }

    private fun u32le(bytes: ByteArray, at: Int): Int {
        return bytes[at].toInt().and(0xff) or bytes[at + 1].toInt().and(0xff).shl(8) or
            bytes[at + 2].toInt().and(0xff).shl(16) or bytes[at + 3].toInt().and(0xff).shl(24)
    }

    private fun pngInfo(bytes: ByteArray): SymetorSiteIconImageInfo? {
        // Needs 24 bytes: the 8-byte signature, the chunk length, "IHDR" at offset 12, then
        // big-endian width and height at offsets 16 and 20.
        if (bytes.size < 24) return null
        val signature = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)
        if (signature.indices.any { bytes[it] != signature[it] }) return null
        if (String(bytes, 12, 4, Charsets.US_ASCII) != "IHDR") return null
        return SymetorSiteIconImageInfo("image/png", u32be(bytes, 16), u32be(bytes, 20))
    }

    private fun gifInfo(bytes: ByteArray): SymetorSiteIconImageInfo? {
        // Width and height are 16-bit little-endian values at offsets 6 and 8, right after the
        // 6-byte version header.
        if (bytes.size < 10) return null
        val header = String(bytes, 0, 6, Charsets.US_ASCII)
        if (header != "GIF87a" && header != "GIF89a") return null
        return SymetorSiteIconImageInfo("image/gif", u16le(bytes, 6), u16le(bytes, 8))
    }

    private fun bmpInfo(bytes: ByteArray): SymetorSiteIconImageInfo? {
        // Width and height are 32-bit little-endian values at offsets 18 and 22, and they are
        // passed on exactly as read.
        if (bytes.size < 26 || bytes[0] != 0x42.toByte() || bytes[1] != 0x4d.toByte()) return null
        val width = u32le(bytes, 18)
        val height = u32le(bytes, 22)
        return SymetorSiteIconImageInfo("image/bmp", width, height)
    }

    private fun webpInfo(bytes: ByteArray): SymetorSiteIconImageInfo? {
        // The 30-byte minimum covers the highest index read below (29) for every chunk type. The
        // chunk tag at offset 12 selects the layout.
        if (bytes.size < 30) return null
        if (String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        if (String(bytes, 8, 4, Charsets.US_ASCII) != "WEBP") return null
        return when (String(bytes, 12, 4, Charsets.US_ASCII)) {
            "VP8X" -> {
                // Each dimension is a 24-bit little-endian value holding the size minus one; bytes
                // ff 00 00 give a width of 256.
                val width = 1 + (bytes[24].toInt() and 0xff) + ((bytes[25].toInt() and 0xff) shl 8) +
                    ((bytes[26].toInt() and 0xff) shl 16)
                val height = 1 + (bytes[27].toInt() and 0xff) + ((bytes[28].toInt() and 0xff) shl 8) +
                    ((bytes[29].toInt() and 0xff) shl 16)
                SymetorSiteIconImageInfo("image/webp", width, height)
            }
            "VP8L" -> {
                // After the 0x2f signature, width - 1 and height - 1 are packed as two 14-bit
                // little-endian fields.
                val width = (u32le(bytes, 21) and 0x3fff) + 1
                val height = ((u32le(bytes, 21) shr 14) and 0x3fff) + 1
                SymetorSiteIconImageInfo("image/webp", width, height)
            }
            "VP8 " -> {
                // The 14-bit masks drop the two scaling bits above each dimension.
                val width = u16le(bytes, 26) and 0x3fff
                val height = u16le(bytes, 28) and 0x3fff
                SymetorSiteIconImageInfo("image/webp", width, height)
            }
            else -> null
        }
    }

    private fun icoInfo(bytes: ByteArray): SymetorSiteIconImageInfo? {
        // The header needs two zero bytes, a type of 1 and an image count of at least 1.
        if (bytes.size < 22) return null
        if (bytes[0].toInt().and(0xff) != 0 || bytes[1].toInt().and(0xff) != 0) return null
        if (bytes[2].toInt().and(0xff) != 1) return null
        if (u16le(bytes, 4) < 1) return null
        // Prefers the entry from SymetorIcoDecoder.best, then the first listed entry, and returns
        // null when neither exists.
        val entry = SymetorIcoDecoder.best(bytes) ?: SymetorIcoDecoder.entries(bytes).firstOrNull() ?: return null
        return SymetorSiteIconImageInfo("image/x-icon", entry.width, entry.height)
    }

    /**
     * After the start marker, the loop walks the segments until it finds a start-of-frame segment.
     * The bound offset + 9 < size keeps every read up to offset + 8 inside the array.
     */
    private fun jpegInfo(bytes: ByteArray): SymetorSiteIconImageInfo? {
        if (bytes.size < 4) return null
        if (bytes[0].toInt().and(0xff) != 0xff || bytes[1].toInt().and(0xff) != 0xd8) return null
        var offset = 2
        while (offset + 9 < bytes.size) {
            // A byte that is not 0xff is skipped one position at a time until the next marker.
            if (bytes[offset].toInt().and(0xff) != 0xff) {
                offset += 1
                continue
            }
            val marker = bytes[offset + 1].toInt().and(0xff)
            val length = u16be(bytes, offset + 2)
            // C0–CF are start-of-frame markers except C4, C8 and CC, which share the range but
            // carry other tables.
            val isSof = marker in 0xc0..0xcf && marker !in setOf(0xc4, 0xc8, 0xcc)
            if (isSof) {
                // In a frame segment, the precision byte follows the length, then height at +5 and
                // width at +7, so the arguments appear swapped relative to the read order.
                return SymetorSiteIconImageInfo(
                    "image/jpeg",
                    u16be(bytes, offset + 7),
                    u16be(bytes, offset + 5)
                )
            }
            // A length below 2 would move offset by less than one whole segment, so scanning stops
            // with null instead.
            if (length < 2) return null
            offset += 2 + length
        }
        return null
    }
}
