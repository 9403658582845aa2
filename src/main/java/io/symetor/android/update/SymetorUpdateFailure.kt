package io.symetor.android.update

/**
 * Why a check did not produce a usable answer.
 */
enum class SymetorUpdateFailure {
    NETWORK_ERROR,
    HTTP_ERROR,
    INVALID_JSON,
    /**
     * This value also covers responses that exceed the manifest size cap.
     */
    INVALID_MANIFEST,
}
