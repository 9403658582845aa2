/*
 * Distinct integer codes for the kind of network link.
 */
package io.symetor.android.platform

object SymetorInterfaceTypes {
    const val WIFI: Int = 0
    const val CELLULAR: Int = 1
    const val ETHERNET: Int = 2
    const val OTHER: Int = 3
}
