/*
 * Lists the phases a sign-in session can be in, from none to invalid.
 */
package io.symetor.android.ui

enum class SymetorAuthPhase {
    NO_SESSION,
    RESTORING_SESSION,
    AUTHENTICATED,
    AUTH_TEMPORARILY_UNVERIFIED,
    AUTH_INVALID
}
