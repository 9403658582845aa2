package io.symetor.android.product

/** The numeric address families accepted for a GLOBAL endpoint. */
enum class SymetorEndpointKind {
    IPV4,
    IPV6,
}
