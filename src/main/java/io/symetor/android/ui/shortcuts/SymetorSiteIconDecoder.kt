/*
 * Turns icon bytes into a Bitmap, or null when they cannot be decoded. The policy's sniff gates
 * the input. ICO data goes to SymetorIcoDecoder, which picks an entry; other formats go to
 * BitmapFactory. runCatching turns decode exceptions into null.
 */
package io.symetor.android.ui.shortcuts

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object SymetorSiteIconDecoder {

    fun decode(bytes: ByteArray): Bitmap? {
        // Bytes the sniff does not recognize are rejected before any decoding.
        val info = SymetorSiteIconPolicy.sniff(bytes) ?: return null
        return when {
            info.mimeType == "image/x-icon" -> decodeIco(bytes)
            else -> runCatching {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
    }

    private fun decodeIco(bytes: ByteArray): Bitmap? {
        // No usable entry means null.
        val index = SymetorIcoDecoder.best(bytes) ?: return null
        return if (SymetorIcoDecoder.isPngEntry(bytes, index)) {
            val png = SymetorIcoDecoder.pngPayload(bytes, index)
            runCatching { BitmapFactory.decodeByteArray(png, 0, png.size) }.getOrNull()
        } else {
            val pixels = SymetorIcoDecoder.decodeBmpEntry(bytes, index) ?: return null
            runCatching {
                // createBitmap throws when the pixel array is smaller than width times height;
                // runCatching maps that to null.
                Bitmap.createBitmap(
                    pixels.pixels,
                    pixels.width,
                    pixels.height,
                    Bitmap.Config.ARGB_8888,
                )
            }.getOrNull()
        }
    }
}
