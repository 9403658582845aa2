package io.symetor.android.product

import io.symetor.android.product.api.SymetorDeviceMetadata

/**
 * Pure mapping from [SymetorAndroidDeviceFacts] to the allowed
 * [SymetorDeviceMetadata].
 *
 * It deliberately accepts no hardware identifiers: nothing here reads IMEI,
 * serial, Android id, MAC, advertising id, or location. The device family is
 * derived from the smallest screen width (a layout fact, not hardware).
 */
object SymetorDeviceMetadataBuilder {
    fun build(facts: SymetorAndroidDeviceFacts): SymetorDeviceMetadata =
        SymetorDeviceMetadata(
            platform = PLATFORM_ANDROID,
            deviceFamily = deviceFamily(facts.smallestScreenWidthDp),
            deviceName = deviceName(facts.manufacturer, facts.model),
            manufacturer = bounded(facts.manufacturer, MAX_MANUFACTURER),
            model = bounded(facts.model, MAX_MODEL),
            osName = OS_NAME_ANDROID,
            osVersion = bounded(facts.osVersion, MAX_OS_VERSION),
            clientVersion = bounded(facts.clientVersion, MAX_CLIENT_VERSION),
        )

    /** A device is a tablet when its smallest width reaches the tablet band. */
    fun deviceFamily(smallestScreenWidthDp: Int): String =
        if (smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP) {
            FAMILY_TABLET
        } else {
            FAMILY_PHONE
        }

    /**
     * A human device name such as "Google Pixel 8". Avoids duplicating the
     * manufacturer when the model already includes it.
     */
    fun deviceName(manufacturer: String?, model: String?): String? {
        val maker = clean(manufacturer)
        val device = clean(model)
        val base = when {
            device == null -> maker
            maker == null -> device
            device.startsWith(maker, ignoreCase = true) -> device
            else -> "$maker $device"
        }
        return base?.take(MAX_DEVICE_NAME)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun bounded(value: String?, max: Int): String? =
        clean(value)?.take(max)?.trim()?.takeIf { it.isNotEmpty() }

    // Replace control characters with spaces and trim; a blank result becomes null.
    private fun clean(value: String?): String? =
        value
            ?.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    private const val MAX_MANUFACTURER = 80
    private const val MAX_MODEL = 120
    private const val MAX_DEVICE_NAME = 120
    private const val MAX_OS_VERSION = 64
    private const val MAX_CLIENT_VERSION = 64

    const val PLATFORM_ANDROID = "android"
    const val OS_NAME_ANDROID = "Android"
    const val FAMILY_TABLET = "tablet"
    const val FAMILY_PHONE = "phone"

    /** Smallest-screen-width floor (dp) for classifying a device as a tablet. */
    const val TABLET_SMALLEST_WIDTH_DP = 600
}
