/*
 * Describes a device and client; all eight fields default to null, so callers set any subset.
 */
package io.symetor.android.product.api

data class SymetorDeviceMetadata(
    val platform: String? = null,
    val deviceFamily: String? = null,
    val deviceName: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val clientVersion: String? = null
)
