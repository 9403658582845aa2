package io.symetor.android.update

/**
 * Where the app asks whether a newer version is available.
 */
object SymetorUpdateEndpoint {
    val ORIGIN = System.getProperty("symetor.update.origin") ?: "https://updates.example"
    const val PATH = "/android/latest.json"

    /**
     * The URL is rebuilt from ORIGIN and PATH on every access.
     */
    val URL: String
        get() = "$ORIGIN$PATH"
}
