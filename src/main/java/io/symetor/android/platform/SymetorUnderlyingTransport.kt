/*
 * Enumerates the kinds of underlying link a connection can report, with NONE for no link.
 */
package io.symetor.android.platform

enum class SymetorUnderlyingTransport {
  WIFI,
  CELLULAR,
  ETHERNET,
  OTHER,
  NONE,
}
