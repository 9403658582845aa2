package io.symetor.android.product

/**
 * Plain facts gathered from the Android OS ([SymetorAndroidDeviceMetadata]).
 */
data class SymetorAndroidDeviceFacts(
    val manufacturer: String?,
    val model: String?,
    val osVersion: String?,
    val smallestScreenWidthDp: Int,
    val clientVersion: String?,
)
