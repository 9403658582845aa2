/*
 * A fun interface, so a lambda taking URL, Accept value and byte cap can implement it.
 */
package io.symetor.android.ui.shortcuts

fun interface SymetorSiteIconTransport {
    fun get(url: String, accept: String, maxBytes: Int): SymetorSiteIconFetch
}
