// Stands in for the Rive runtime (app.rive.runtime.kotlin.core): its renderer's native library cannot load on the JVM.
package app.rive.runtime.kotlin.core

/** A loaded Rive file and its artboards. */
class File(private val artboards: List<Artboard>) {
    val artboardNames: List<String> get() = artboards.map { it.name }

    val firstArtboard: Artboard get() = artboards.first()
}
