package io.symetor.android.product

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import io.symetor.android.product.api.SymetorDeviceMetadata

/**
 * Collects the stable, non-sensitive device facts Symetor allows.
 *
 * Uses only Android OS-provided constants, never hardware identifiers (no
 * IMEI, device serial, Android id, MAC address, advertising id, or location).
 * Collection never throws: any failure degrades to a minimal value.
 */
class SymetorAndroidDeviceMetadata(context: Context) {
    private val smallestScreenWidthDp: Int =
        context.resources.configuration.smallestScreenWidthDp
            .takeIf { it != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED }
            ?: 0

    fun collect(): SymetorDeviceMetadata =
        runCatching {
            SymetorDeviceMetadataBuilder.build(
                SymetorAndroidDeviceFacts(
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    osVersion = Build.VERSION.RELEASE,
                    smallestScreenWidthDp = smallestScreenWidthDp,
                    clientVersion = "1.0.0",
                ),
            )
        }.getOrElse {
            // On failure, send a minimal truthful set instead.
            SymetorDeviceMetadata(
                platform = SymetorDeviceMetadataBuilder.PLATFORM_ANDROID,
                osName = SymetorDeviceMetadataBuilder.OS_NAME_ANDROID,
            )
        }
}
