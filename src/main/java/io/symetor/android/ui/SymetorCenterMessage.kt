package io.symetor.android.ui

/**
 * Central message model. hintRes is an optional secondary text resource.
 */
data class SymetorCenterMessage(
    val kind: SymetorMessageKind,
    val textRes: Int?,
    val tone: SymetorMessageTone,
    val showDiagnosticsGlyph: Boolean,
    val hintRes: Int? = null
)
