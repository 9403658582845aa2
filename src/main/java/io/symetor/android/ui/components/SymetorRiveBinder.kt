/*
 * Loads a bundled Rive character into a RiveAnimationView and walks the bind chain (runtime init,
 * artboard, state machine, input names), reporting the phase where it stopped. The object keeps a
 * one-time runtime-initialized flag and the last init error, shared across threads. A caller reads
 * the asset bytes with readCharacter, then attempt creates the view (initializing the runtime
 * first) and passes it to resolve. A Pending result carries the view, so resolve can be run on it
 * again, and every Failed result carries text built by classify.
 */
package io.symetor.android.ui.components

import android.content.Context
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Alignment
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop
import app.rive.runtime.kotlin.core.Rive
import app.rive.runtime.kotlin.core.StateMachineInstance

/**
 * Binds bundled Symetor character Rive assets to the app's live Rive runtime.
 *
 * The bind chain (resource → artboard → state machine → inputs) is attempted
 * step by step, and failures are classified per phase.
 */
object SymetorRiveBinder {
    const val CHARACTER_ASSET = "symetor/symetor-character-v1.riv"
    const val STATE_MACHINE = "State Machine 1"
    const val COLOR_INPUT = "color_state"

    /**
     * Volatile so that the unlocked check in initialize sees a true value written inside the lock
     * by another thread.
     */
    @Volatile
    private var runtimeInitialized = false

    /**
     * Holds the simple class name of the last failed Rive.init and is reset to null once an init
     * succeeds.
     */
    @Volatile
    var runtimeError: String? = null
        private set

    enum class Phase {
        RIVE_VIEW_CREATE,
        RIVE_RESOURCE_LOAD,
        ARTBOARD_BIND,
        STATE_MACHINE_BIND,
        INPUT_BIND,
        READY,
    }

    data class Session(
        val view: RiveAnimationView,
        val artboardName: String,
        val artboardWidth: Float,
        val artboardHeight: Float,
        val stateMachine: StateMachineInstance,
        val inputs: List<String>,
    )

    sealed interface Attempt {
        data class Ready(val session: Session) : Attempt
        data class Pending(val phase: Phase, val view: RiveAnimationView) : Attempt
        data class Failed(val phase: Phase, val detail: String) : Attempt
    }

    /** Reads bundled character bytes; null when the asset cannot be read. */
    fun readCharacter(context: Context): ByteArray? = runCatching {
        context.assets.open(CHARACTER_ASSET).use { it.readBytes() }
    }.getOrNull()

    /**
     * Uses double-checked locking and returns null when the runtime is already or newly
     * initialized, otherwise the exception's simple class name; a failed init leaves the flag
     * false, so the next call tries again.
     */
    fun initialize(context: Context): String? {
        if (runtimeInitialized) return null
        synchronized(this) {
            if (runtimeInitialized) return null
            val result = runCatching { Rive.init(context.applicationContext) }
            result.exceptionOrNull()?.let { runtimeError = it::class.java.simpleName }
            if (result.isSuccess) {
                runtimeInitialized = true
                runtimeError = null
            }
            return result.exceptionOrNull()?.let { it::class.java.simpleName }
        }
    }

    /**
     * Creates the live view and loads [bytes] into it with the character's
     * state machine.
     */
    fun createLoadedView(context: Context, bytes: ByteArray): Result<RiveAnimationView> = runCatching {
        // A non-null init error is rethrown inside runCatching, so attempt reports it as a
        // RIVE_RESOURCE_LOAD failure before any view exists.
        initialize(context)?.let { error("Rive.init failed: $it") }
        RiveAnimationView(context).apply {
            setRiveBytes(
                bytes = bytes,
                artboardName = null,
                animationName = null,
                stateMachineName = STATE_MACHINE,
                autoplay = true,
                fit = Fit.CONTAIN,
                alignment = Alignment.CENTER,
                loop = Loop.AUTO,
            )
            setBackground(null)
            isClickable = false
            isFocusable = false
        }
    }

    /**
     * Runs one defensive resolve pass over [view] and reports how far it got
     * with the most precise failure phase available.
     */
    fun resolve(view: RiveAnimationView): Attempt {
        // Tries the controller's active artboard first, then the file's first artboard; an
        // exception gives Failed, while a null result gives Pending rather than Failed.
        val artboard = runCatching {
            view.controller?.activeArtboard ?: view.file?.firstArtboard
        }.getOrElse { return Attempt.Failed(Phase.ARTBOARD_BIND, classify(it)) }
            ?: return Attempt.Pending(Phase.ARTBOARD_BIND, view)

        // An exception from the view's state machine list is treated like an empty list, which
        // falls through to a lookup by STATE_MACHINE on the artboard; only that lookup's exception
        // or null result fails the phase.
        val stateMachine = runCatching { view.stateMachines?.firstOrNull() }
            .getOrNull()
            ?: runCatching { artboard.stateMachine(STATE_MACHINE) }
                .getOrElse { return Attempt.Failed(Phase.STATE_MACHINE_BIND, classify(it)) }
            ?: return Attempt.Failed(Phase.STATE_MACHINE_BIND, "no state machine")

        val inputs = runCatching { stateMachine.inputNames.toList() }
            .getOrElse { return Attempt.Failed(Phase.INPUT_BIND, classify(it)) }

        // Name and size reads that throw fall back to "" and 0f instead of failing an otherwise
        // bound session.
        return Attempt.Ready(
            Session(
                view = view,
                artboardName = runCatching { artboard.name }.getOrDefault(""),
                artboardWidth = runCatching { artboard.width }.getOrDefault(0f),
                artboardHeight = runCatching { artboard.height }.getOrDefault(0f),
                stateMachine = stateMachine,
                inputs = inputs,
            ),
        )
    }

    /** Convenience: create + resolve in one call. */
    fun attempt(context: Context, bytes: ByteArray): Attempt =
        createLoadedView(context, bytes).fold(
            onSuccess = { view -> resolve(view) },
            onFailure = { error -> Attempt.Failed(Phase.RIVE_RESOURCE_LOAD, classify(error)) },
        )

    /**
     * Truncates the message to 120 characters, then flattens newlines; for example,
     * IllegalStateException("bad\nfile") gives "IllegalStateException: bad file", and a null or
     * blank message gives just the class name.
     */
    fun classify(error: Throwable): String {
        val message = error.message?.take(120)?.replace('\n', ' ')
        return if (message.isNullOrBlank()) error::class.java.simpleName else "${error::class.java.simpleName}: $message"
    }
}
