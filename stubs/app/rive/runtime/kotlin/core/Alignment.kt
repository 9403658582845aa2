// Stands in for the Rive runtime (app.rive.runtime.kotlin.core): its renderer's native library cannot load on the JVM.
package app.rive.runtime.kotlin.core

/** Where an artboard sits inside its view. */
enum class Alignment { CENTER }
