/*
 * Walks a list of strings once for libbox; len counts the values still remaining, and next past
 * the end returns an empty string.
 */
package io.symetor.android.platform

import io.nekohasekai.libbox.StringIterator

internal class SymetorStringIterator(
    private val values: List<String>,
) : StringIterator {
    private var position = 0

    override fun len(): Int = values.size - position

    override fun hasNext(): Boolean = position < values.size

    override fun next(): String = values.getOrElse(position++) { "" }
}
