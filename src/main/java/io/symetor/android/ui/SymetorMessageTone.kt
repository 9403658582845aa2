package io.symetor.android.ui

/**
 * Tone of a center status message.
 *  - [NEUTRAL] → normal states
 *  - [ERROR]   → the failed state
 */
enum class SymetorMessageTone { NEUTRAL, ERROR }
