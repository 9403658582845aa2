package io.symetor.android.platform

import io.symetor.android.core.SymetorCoreException

/**
 * Proof couplings between a core TUN request and the platform capabilities that must hold for it to
 * be honoured. Pure and Android-free.
 */
object SymetorTunEvidence {
    /**
     * `VpnService.Builder.excludeRoute` exists only from API 33.
     */
    const val EXCLUDE_ROUTE_MIN_API: Int = 33

    /**
     * Whether the running platform can honour route exclusions.
     */
    fun excludeRoutePlatformSupported(apiLevel: Int): Boolean =
        apiLevel >= EXCLUDE_ROUTE_MIN_API

    /**
     * Throws SymetorCoreException when the request has no address, no route, or a non-positive MTU.
     */
    fun validate(request: SymetorTunRequest, apiLevel: Int) {
        if (request.addresses.isEmpty()) {
            throw SymetorCoreException("TUN request carries no address")
        }
        if (request.routes.isEmpty()) {
            throw SymetorCoreException("TUN request carries no route: traffic would not be captured")
        }
        if (request.mtu <= 0) {
            throw SymetorCoreException("TUN request carries no usable MTU")
        }
        excludeRoutePlatformSupported(apiLevel)
    }
}
