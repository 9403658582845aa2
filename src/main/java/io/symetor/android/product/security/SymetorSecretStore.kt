/*
 * Contract for slot-keyed secrets, where read gives a string or null, together with the slot names
 * the other stores share.
 */
package io.symetor.android.product.security

/** Secret storage addressed by named slots. */
interface SymetorSecretStore {
    fun read(slot: String): String?
    fun write(slot: String, value: String)
    fun remove(slot: String)

    companion object {
        const val SLOT_INSTALLATION = "installation"
        const val SLOT_SESSION = "session"
        const val SLOT_PROFILE = "assigned-profile"
    }
}
