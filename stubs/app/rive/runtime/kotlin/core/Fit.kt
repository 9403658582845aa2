// Stands in for the Rive runtime (app.rive.runtime.kotlin.core): its renderer's native library cannot load on the JVM.
package app.rive.runtime.kotlin.core

/** How an artboard is fitted into its view. */
enum class Fit { CONTAIN }
