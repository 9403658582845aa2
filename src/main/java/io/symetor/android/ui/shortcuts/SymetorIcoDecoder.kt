package io.symetor.android.ui.shortcuts

/**
 * Minimal, dependency-free decoder for the ICO envelope.
 *
 * The embedded-PNG payloads are handed out as-is; BMP frames are rebuilt from
 * the DIB header (BITMAPINFOHEADER, positive height, BI_RGB 32/24-bit plus the
 * legacy AND-transparency mask).
 *
 * Pure logic over bytes, no android.* dependencies.
 */
internal object SymetorIcoDecoder {

  /** One directory entry; a dimension ICO stores as 0 is already expanded to 256. */
  data class Entry(val width: Int, val height: Int, val bitsPerPixel: Int, val byteCount: Int, val offset: Int)

  /**
   * The directory entries, or an empty list for anything that is not a
   * structurally sane ICO of images (wrong magic, type 2 CUR files, truncated
   * input). Entries whose payload lies outside the input are skipped.
   */
  fun entries(bytes: ByteArray): List<Entry> {
    /**
     * Six bytes cover the reserved, type and count header fields.
     */
    if (bytes.size < 6) return emptyList()
    if (u16le(bytes, 0) != 0) return emptyList()
    if (u16le(bytes, 2) != 1) return emptyList() // 1 = icon; ignore cursors
    val count = u16le(bytes, 4)
    /**
     * Each directory entry is 16 bytes, so the whole directory must fit before any entry is read.
     */
    if (count <= 0 || bytes.size < 6 + count * 16) return emptyList()
    return (0 until count).mapNotNull { i ->
      val entry = 6 + i * 16
      val width = bytes[entry + 0].toInt() and 0xFF
      val height = bytes[entry + 1].toInt() and 0xFF
      val bitsPerPixel = u16le(bytes, entry + 6)
      val byteCount = u32le(bytes, entry + 8)
      val offset = u32le(bytes, entry + 12)
      // u32le returns a signed Int, so values with the top bit set come out negative and are
      // dropped here. The Long sum cannot overflow.
      if (byteCount > 0 && offset >= 0 && offset.toLong() + byteCount <= bytes.size) {
        Entry(
          width = if (width == 0) 256 else width, // 0 means 256
          height = if (height == 0) 256 else height,
          bitsPerPixel = bitsPerPixel,
          byteCount = byteCount,
          offset = offset,
        )
      } else {
        null
      }
    }
  }

  /**
   * The largest frame with both sides in 8..[maxDimension], or null when
   * there is none. Ties prefer a PNG-embedded frame.
   */
  fun best(bytes: ByteArray, maxDimension: Int = 256): Entry? =
    entries(bytes)
      .filter { it.width in 8..maxDimension && it.height in 8..maxDimension }
      .sortedWith(
        compareByDescending<Entry> { it.width * it.height }
          .thenByDescending { isPngEntry(bytes, it) },
      )
      .firstOrNull()

  fun isPngEntry(bytes: ByteArray, entry: Entry): Boolean =
    entry.offset + 8 <= bytes.size &&
      bytes[entry.offset].toInt() and 0xFF == 0x89 &&
      bytes[entry.offset + 1].toInt() == 0x50 && // P
      bytes[entry.offset + 2].toInt() == 0x4E && // N
      bytes[entry.offset + 3].toInt() == 0x47 // G

  /**
   * Only valid for entries from entries(), whose range was already checked against the input.
   */
  fun pngPayload(bytes: ByteArray, entry: Entry): ByteArray =
    bytes.copyOfRange(entry.offset, entry.offset + entry.byteCount)

  /**
   * ARGB pixels for a BMP-encoded frame, or null when the DIB flavor is not
   * the common favicon shape. ICO doubles the declared height (image plus
   * AND mask rows); the rows come bottom-up and rows pad to 4 bytes.
   */
  fun decodeBmpEntry(bytes: ByteArray, entry: Entry): Decoded? {
    val dib = entry.offset
    // 40 bytes is the BITMAPINFOHEADER size this reader expects.
    if (entry.byteCount < 40) return null
    val headerSize = u32le(bytes, dib)
    if (headerSize < 40) return null
    val width = i32le(bytes, dib + 4)
    val doubledHeight = i32le(bytes, dib + 8)
    val planes = u16le(bytes, dib + 12)
    val bitsPerPixel = u16le(bytes, dib + 14)
    val compression = u32le(bytes, dib + 16)
    if (planes != 1 || compression != 0) return null // BI_RGB only
    if (bitsPerPixel != 32 && bitsPerPixel != 24) return null
    // A 16x16 frame declares height 32: 16 image rows plus 16 mask rows.
    val height = doubledHeight / 2
    if (width <= 0 || height <= 0) return null
    // Rows round up to whole 32-bit words. Width 16 gives 48 bytes at 24 bpp and 64 at 32 bpp, and
    // the 1-bit mask row is 4 bytes.
    val rowBytes = ((width.toLong() * bitsPerPixel) + 31) / 32 * 4
    val maskBytes = ((width.toLong() + 31) / 32) * 4
    val available = entry.byteCount.toLong() - headerSize
    // Dividing instead of multiplying keeps this size check free of overflow.
    if (available < 0 || height > available / (rowBytes + maskBytes)) return null
    val rowStride = rowBytes.toInt()
    val maskStride = maskBytes.toInt()
    val pixelsStart = dib + headerSize
    val maskStart = pixelsStart + rowStride * height
    if (maskStart + maskStride * height > dib + entry.byteCount) return null
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
      val source = height - 1 - y // ICO rows are bottom-up
      val row = pixelsStart + source * rowStride
      for (x in 0 until width) {
        val p = row + x * (bitsPerPixel / 8)
        val b = bytes[p].toInt() and 0xFF
        val g = bytes[p + 1].toInt() and 0xFF
        val r = bytes[p + 2].toInt() and 0xFF
        // 24-bit frames start opaque, and only the mask can clear them.
        var a = if (bitsPerPixel == 32) bytes[p + 3].toInt() and 0xFF else 0xFF
        // Legacy AND mask: a set bit means transparent.
        val maskBit = bytes[maskStart + source * maskStride + x / 8].toInt() and 0xFF
        // The leftmost pixel is the high bit, so x = 9 reads byte 1 shifted right by 6.
        val masked = (maskBit shr (7 - x % 8)) and 1 == 1
        if (masked) a = 0
        pixels[y * width + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
      }
    }
    return Decoded(width, height, pixels)
  }

  /** ARGB pixels, packed as 0xAARRGGBB. */
  data class Decoded(val width: Int, val height: Int, val pixels: IntArray) {
    override fun equals(other: Any?): Boolean =
      other is Decoded && width == other.width && height == other.height && pixels.contentEquals(other.pixels)

    /**
     * Hashes array contents, not identity, so it agrees with equals.
     */
    override fun hashCode(): Int = (width * 31 + height) * 31 + pixels.contentHashCode()
  }

  private fun u16le(b: ByteArray, at: Int): Int =
    (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

  private fun u32le(b: ByteArray, at: Int): Int =
    (b[at].toInt() and 0xFF) or
      ((b[at + 1].toInt() and 0xFF) shl 8) or
      ((b[at + 2].toInt() and 0xFF) shl 16) or
      ((b[at + 3].toInt() and 0xFF) shl 24)

  private fun i32le(b: ByteArray, at: Int): Int = u32le(b, at)
}
