// Stands in for the Rive runtime (app.rive.runtime.kotlin.core): its renderer's native library cannot load on the JVM.
package app.rive.runtime.kotlin.core

import android.content.Context

/** Runtime entry point; there is no native library to load, so [init] does nothing. */
object Rive {
    fun init(context: Context) {}
}
