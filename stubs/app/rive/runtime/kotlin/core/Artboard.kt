// Stands in for the Rive runtime (app.rive.runtime.kotlin.core): its renderer's native library cannot load on the JVM.
package app.rive.runtime.kotlin.core

/** An artboard of a loaded file, with its state machines. */
class Artboard(
    val name: String,
    val width: Float,
    val height: Float,
    private val stateMachines: List<StateMachineInstance>,
) {
    val stateMachineNames: List<String> get() = stateMachines.map { it.name }

    fun stateMachine(name: String): StateMachineInstance =
        stateMachines.firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("No state machine named $name")
}
