/*
 * Keeps each slot in its own file under one directory, as Base64 text of a 12-byte GCM IV followed
 * by the AES-GCM ciphertext and its tag. The AES key is looked up in the Android Keystore, and
 * created there if absent, each time a cipher is set up. All three public operations hold one
 * per-instance lock. A file that fails Base64 decoding, is too short, or fails decryption is
 * deleted on a best-effort basis before the error is thrown, so the next read of that slot returns
 * null. A write goes to a temporary sibling file first, which then replaces the target.
 */
package io.symetor.android.product.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import io.symetor.android.product.SymetorSafeLog
import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** File-per-slot secret store encrypted with an AES-GCM key held in the Android Keystore. */
class AndroidKeystoreSecretStore(
    context: Context,
    private val directory: File = File(context.filesDir, "symetor-secure"),
) : SymetorSecretStore {
    /**
     * Monitor per instance: it orders calls on this object only, not other objects pointed at the
     * same directory.
     */
    private val lock = Any()

    override fun read(slot: String): String? = synchronized(lock) {
        val input = fileFor(slot)
        // A missing file, or a directory at that path, counts as an empty slot and returns null
        // without touching the keystore.
        if (!input.isFile) return null
        val encoded = try {
            input.readText(Charsets.UTF_8)
        } catch (failure: Throwable) {
            throw SymetorProductException(
                SymetorProductError.SECURE_STORE_READ_FAILED,
                "stored secret could not be read",
                STAGE,
                cause = failure,
            )
        }
        val bytes = try {
            // trim lets surrounding whitespace, such as a trailing newline, pass decoding.
            Base64.decode(encoded.trim(), Base64.NO_WRAP)
        } catch (failure: Throwable) {
            destroy(slot)
            throw SymetorProductException(
                SymetorProductError.SECURE_STORE_CORRUPTED,
                "stored secret is corrupted",
                STAGE,
                cause = failure,
            )
        }
        // The layout is 12 IV bytes, then ciphertext ending in a 16-byte tag, so any payload of 28
        // bytes or fewer is treated as corrupt and destroyed.
        if (bytes.size <= IV_LENGTH_BYTES + TAG_LENGTH_BYTES) {
            destroy(slot)
            throw SymetorProductException(
                SymetorProductError.SECURE_STORE_CORRUPTED,
                "stored secret is corrupted",
                STAGE,
            )
        }
        val iv = bytes.copyOfRange(0, IV_LENGTH_BYTES)
        // The tag stays at the end of this slice, which is where GCM doFinal expects it.
        val encrypted = bytes.copyOfRange(IV_LENGTH_BYTES, bytes.size)
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must match the 128 bits used on encrypt; a different key, altered
            // bytes or a tag mismatch surfaces as an exception caught below.
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(TAG_LENGTH_BITS, iv),
            )
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        } catch (failure: Exception) {
            destroy(slot)
            throw SymetorProductException(
                SymetorProductError.SECURE_STORE_DECRYPT_FAILED,
                "stored secret could not be decrypted",
                STAGE,
                cause = failure,
            )
        }
    }

    override fun write(slot: String, value: String) = synchronized(lock) {
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed because the key requires randomized encryption, so the provider
            // picks a fresh IV on each call, read back through cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The IV goes first, matching the split at IV_LENGTH_BYTES in read.
            val combined = cipher.iv + encrypted
            ensureDirectory()
            val target = fileFor(slot)
            val temporary = File(target.parentFile, "${target.name}.tmp")
            // The target is replaced only after the full text exists in the .tmp file; if rename
            // fails, it is copied over the target and the temp file is removed.
            temporary.writeBytes(Base64.encode(combined, Base64.NO_WRAP))
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
        } catch (failure: Exception) {
            throw SymetorProductException(
                SymetorProductError.SECURE_STORE_WRITE_FAILED,
                "secret could not be stored",
                STAGE,
                cause = failure,
            )
        }
    }

    override fun remove(slot: String) = synchronized(lock) {
        deleteFileOrFail(slot)
    }

    /**
     * A missing file counts as removed; delete returning false is an error only if the file still
     * exists afterwards.
     */
    private fun deleteFileOrFail(slot: String) {
        val input = fileFor(slot)
        if (!input.exists()) return
        val deleted = try {
            input.delete()
        } catch (failure: Exception) {
            throw removeFailed(failure)
        }
        if (!deleted && input.exists()) throw removeFailed(null)
    }

    /**
     * Used on read failure paths: a removal failure is only logged, with a fixed code, so the
     * caller still gets the corruption or decryption error.
     */
    private fun destroy(slot: String) {
        try {
            deleteFileOrFail(slot)
        } catch (_: Throwable) {
            SymetorSafeLog.warn(
                LOG_TAG,
                "secure_store_destroy",
                "code" to "SECURE_STORE_REMOVE_FAILED",
            )
        }
    }

    private fun removeFailed(cause: Throwable?): SymetorProductException = SymetorProductException(
        SymetorProductError.SECURE_STORE_REMOVE_FAILED,
        "stored secret could not be removed",
        STAGE_REMOVE,
        cause = cause,
    )

    private fun ensureDirectory() {
        // Accepts an existing directory, or creates it along with any missing parents.
        if (directory.isDirectory || directory.mkdirs()) return
        throw SymetorProductException(
            SymetorProductError.SECURE_STORE_WRITE_FAILED,
            "secure storage directory is unavailable",
            STAGE,
        )
    }

    /**
     * The slot name is used verbatim, so "assigned-profile" maps to "assigned-profile.bin".
     */
    private fun fileFor(slot: String): File = File(directory, "$slot.bin")

    private fun secretKey(): SecretKey {
        // load(null) initializes the Keystore; an existing entry under the alias is reused,
        // otherwise a new key is generated and kept under it. Files written under an earlier key
        // then fail decryption and are destroyed on read.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE_BITS)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "io.symetor.android.secrets.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_SIZE_BITS = 256
        const val IV_LENGTH_BYTES = 12
        const val TAG_LENGTH_BITS = 128
        /**
         * 128 / 8 = 16 tag bytes.
         */
        const val TAG_LENGTH_BYTES = TAG_LENGTH_BITS / 8
        const val LOG_TAG = "SymetorSecureStore"
        const val STAGE = "secure_store"
        const val STAGE_REMOVE = "secure_store_remove"
    }
}
