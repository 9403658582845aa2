/*
 * Describes the core outbound server by type, host and port, with its tag and extra JSON settings
 * having defaults.
 */
package io.symetor.android.config

import kotlinx.serialization.json.JsonElement

data class SymetorCoreOutbound(
    val type: String,
    val server: String,
    val serverPort: Int,
    val tag: String = SymetorConfigAdapter.CORE_OUTBOUND_TAG,
    val extraSettings: Map<String, JsonElement> = emptyMap(),
)
