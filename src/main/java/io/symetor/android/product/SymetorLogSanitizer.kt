/*
 * Redacts secrets from log messages before passing them to a sink, which writes with Log.i by
 * default. Registered secret strings are replaced literally first, and then fixed regex patterns
 * mask the value that follows known keys while keeping the key text. isSafe reports whether a
 * message still contains anything that log would redact. Every method synchronizes on the
 * instance, so registering, clearing and logging all see the same secret set.
 */
package io.symetor.android.product

import android.util.Log

class SymetorLogSanitizer(
    private val sink: (String, String) -> Unit = { tag, message -> Log.i(tag, message) },
) {
    private val forbidden = linkedSetOf<String>()

    @Synchronized
    fun registerSecret(value: String?) {
        val secret = value?.trim().orEmpty()
        // After trimming, values shorter than six characters are ignored, so null or blank input
        // never enters the set, and a repeated secret is stored only once.
        if (secret.length >= MIN_SECRET_LENGTH) forbidden += secret
    }

    @Synchronized
    fun clearSecrets() {
        forbidden.clear()
    }

    @Synchronized
    fun log(tag: String, message: String) {
        var redacted = message
        forbidden.forEach { secret -> redacted = redacted.replace(secret, "[redacted]") }
        PATTERNS.forEach { pattern ->
            redacted = pattern.replace(redacted) { match ->
                "${match.groupValues.getOrNull(1).orEmpty()}[redacted]"
            }
        }
        sink(tag, redacted)
    }

    @Synchronized
    fun isSafe(message: String): Boolean =
        forbidden.none { secret -> secret.isNotEmpty() && message.contains(secret) } &&
            PATTERNS.none { it.containsMatchIn(message) }

    private companion object {
        const val MIN_SECRET_LENGTH = 6
        val PATTERNS = listOf(
            Regex("(?i)(authorization\\s*[:=]\\s*bearer\\s+)(\\S+)"),
            Regex("(?i)(\"?password\"?\\s*[:=]\\s*\"?)([^\",\\s}]+)"),
            Regex("(?i)(\"?accessToken\"?\\s*[:=]\\s*\"?)([^\",\\s}]+)"),
            Regex("(?i)(\"?refreshToken\"?\\s*[:=]\\s*\"?)([^\",\\s}]+)"),
            Regex("(?i)(\"?payloadBase64\"?\\s*[:=]\\s*\"?)([^\",\\s}]+)"),
            Regex("(?i)(cookie\\s*[:=]\\s*)([^;\\s]+)"),
        )
    }
}
