/*
 * Decides whether an automatic update check should run: never when disabled, at once when no
 * earlier attempt is recorded, otherwise once 24 hours have passed.
 */
package io.symetor.android.update

object SymetorUpdatePolicy {
    const val AUTO_CHECK_ENABLED_DEFAULT = true
    const val AUTO_CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

    fun isAutoCheckDue(
        enabled: Boolean,
        nowMs: Long,
        lastAttemptMs: Long,
    ): Boolean =
        when {
            !enabled -> false
            lastAttemptMs <= 0L -> true
            else -> nowMs - lastAttemptMs >= AUTO_CHECK_INTERVAL_MS
        }
}
