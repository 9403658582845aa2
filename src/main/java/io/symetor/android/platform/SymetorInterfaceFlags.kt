/*
 * Masks that each set a different single bit, so they can be combined with or and tested with and.
 */
package io.symetor.android.platform

object SymetorInterfaceFlags {
    const val UP: Int = 1 shl 0
    const val BROADCAST: Int = 1 shl 1
    const val LOOPBACK: Int = 1 shl 3
    const val POINT_TO_POINT: Int = 1 shl 4
    const val MULTICAST: Int = 1 shl 12
    const val RUNNING: Int = 1 shl 6
}
