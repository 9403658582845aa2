/*
 * Three-way classification of a site address: public, private or unresolved.
 */
package io.symetor.android.ui.shortcuts

enum class SymetorSiteAddressClass { PUBLIC, PRIVATE, UNRESOLVED }
