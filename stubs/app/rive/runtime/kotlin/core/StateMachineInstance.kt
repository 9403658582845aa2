// Stands in for the Rive runtime (app.rive.runtime.kotlin.core): its renderer's native library cannot load on the JVM.
package app.rive.runtime.kotlin.core

/** A running state machine and the names of its inputs. */
class StateMachineInstance(val name: String, val inputNames: List<String>)
