/*
 * Value record of one device's identity, status and string timestamps; replacedAt alone may be
 * null.
 */
package io.symetor.android.product.api

data class SymetorRegisteredDevice(
    val deviceId: String,
    val deviceName: String,
    val status: String,
    val createdAt: String,
    val replacedAt: String?,
    val idempotent: Boolean
)
