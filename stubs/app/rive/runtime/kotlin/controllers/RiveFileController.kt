// Stands in for the Rive runtime (app.rive.runtime.kotlin.controllers): its renderer's native library cannot load on the JVM.
package app.rive.runtime.kotlin.controllers

import app.rive.runtime.kotlin.core.Artboard

/** The controller of a loaded file; only its active artboard is read. */
class RiveFileController(val activeArtboard: Artboard?)
