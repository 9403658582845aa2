/*
 * Gives the installation a random ID kept in the secret store's installation slot, and derives a
 * device fingerprint from it by hashing. getOrCreate keeps a stored value only if it matches the
 * ID pattern; otherwise it removes the value and writes a fresh one. Errors from the store pass
 * through. Calling fingerprint may therefore create and store an ID.
 */
package io.symetor.android.product.security

import io.symetor.android.product.SymetorBase64
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import java.security.MessageDigest
import java.security.SecureRandom

class SymetorInstallationIdentity(
    private val secretStore: SymetorSecretStore,
    private val random: SecureRandom = SecureRandom(),
) {
    fun getOrCreate(): String {
        val stored = secretStore.read(SymetorSecretStore.SLOT_INSTALLATION)
        if (stored != null) {
            if (INSTALLATION_ID_PATTERN.matches(stored)) return stored
            secretStore.remove(SymetorSecretStore.SLOT_INSTALLATION)
        }
        return newInstallationId().also { installationId ->
            secretStore.write(SymetorSecretStore.SLOT_INSTALLATION, installationId)
        }
    }

    fun fingerprint(): String = fingerprintForInstallationId(getOrCreate())

    private fun newInstallationId(): String {
        // With unpadded URL-safe Base64, 24 random bytes give exactly 32 characters (24 / 3 × 4),
        // inside the pattern's 8–128 range.
        val value = ByteArray(24).also(random::nextBytes)
        val id = SymetorBase64.encodeUrlSafeNoPadding(value)
        if (!INSTALLATION_ID_PATTERN.matches(id)) throw SymetorProductException(
            SymetorProductError.INSTALLATION_ID_UNAVAILABLE,
            "installation identity could not be created",
            STAGE,
        )
        return id
    }

    companion object {
        private const val STAGE = "installation_identity"
        /**
         * The ID is 8 to 128 characters from the URL-safe Base64 alphabet; the fingerprint also
         * allows ':' and up to 255 characters.
         */
        val INSTALLATION_ID_PATTERN = Regex("^[A-Za-z0-9_-]{8,128}$")
        val DEVICE_FINGERPRINT_PATTERN = Regex("^[A-Za-z0-9_:-]{8,255}$")
        /**
         * The fixed prefix is hashed ahead of the ID, so the same ID always yields the same
         * fingerprint.
         */
        private const val DERIVATION_PREFIX = "SYMETOR_DEVICE_FINGERPRINT_V1:"

        fun fingerprintForInstallationId(installationId: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest((DERIVATION_PREFIX + installationId).toByteArray(Charsets.UTF_8))
            // SHA-256 yields 32 bytes, which encode to 43 unpadded characters; take(32) keeps the
            // first 32.
            val fingerprint = SymetorBase64.encodeUrlSafeNoPadding(digest).take(32)
            if (!DEVICE_FINGERPRINT_PATTERN.matches(fingerprint)) throw SymetorProductException(
                SymetorProductError.DEVICE_IDENTITY_UNAVAILABLE,
                "device fingerprint could not be derived",
                STAGE,
            )
            return fingerprint
        }
    }
}
