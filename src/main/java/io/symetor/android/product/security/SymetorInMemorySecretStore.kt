/*
 * Holds secrets in a plain map and lets callers switch on faults through public fields: a provider
 * outage that fails reads and writes, slots whose reads fail as undecryptable, and slots whose
 * removal fails. There is no locking.
 */
package io.symetor.android.product.security

import io.symetor.android.product.api.SymetorProductError
import io.symetor.android.product.api.SymetorProductException

/** Memory-only secret store with switchable provider, corruption and removal faults. */
class SymetorInMemorySecretStore : SymetorSecretStore {
    private val values = mutableMapOf<String, String>()
    var providerUnavailable: Boolean = false

    /**
     * Both fault sets are replaceable and mutable, so callers can assign a new set or add slots to
     * the current one.
     */
    var corruptedSlots: MutableSet<String> = mutableSetOf()

    var removeFailureSlots: MutableSet<String> = mutableSetOf()

    override fun read(slot: String): String? {
        if (providerUnavailable) throw SymetorProductException(
            SymetorProductError.SECRET_PROVIDER_UNAVAILABLE,
            "secure storage provider is unavailable",
            "secure_store",
        )
        // Checked after the outage flag but before the map, so a slot marked corrupt fails even
        // when it holds no value.
        if (slot in corruptedSlots) throw SymetorProductException(
            SymetorProductError.SECURE_STORE_DECRYPT_FAILED,
            "stored secret could not be decrypted",
            "secure_store",
        )
        return values[slot]
    }

    override fun write(slot: String, value: String) {
        if (providerUnavailable) throw SymetorProductException(
            SymetorProductError.SECRET_PROVIDER_UNAVAILABLE,
            "secure storage provider is unavailable",
            "secure_store",
        )
        // Writing a slot clears its corruption fault, as remove does below.
        corruptedSlots.remove(slot)
        values[slot] = value
    }

    override fun remove(slot: String) {
        // Remove ignores providerUnavailable; only a slot in removeFailureSlots makes it throw,
        // and then the value is kept.
        if (slot in removeFailureSlots) throw SymetorProductException(
            SymetorProductError.SECURE_STORE_REMOVE_FAILED,
            "stored secret could not be removed",
            "secure_store_remove",
        )
        values.remove(slot)
        corruptedSlots.remove(slot)
    }
}
