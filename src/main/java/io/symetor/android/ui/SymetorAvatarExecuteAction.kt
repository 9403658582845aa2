package io.symetor.android.ui

/** Resolved execute-button action for the avatar. */
enum class SymetorAvatarExecuteAction { CONNECT, DISCONNECT, NONE }
