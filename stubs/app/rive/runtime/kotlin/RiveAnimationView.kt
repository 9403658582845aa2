// Stands in for the Rive runtime (app.rive.runtime.kotlin): its renderer's native library cannot load on the JVM.
package app.rive.runtime.kotlin

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import app.rive.runtime.kotlin.controllers.RiveFileController
import app.rive.runtime.kotlin.core.Alignment
import app.rive.runtime.kotlin.core.File
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop
import app.rive.runtime.kotlin.core.StateMachineInstance

/**
 * A view that keeps the bytes it is given and draws nothing. It never reports a loaded file,
 * artboard or state machine, so callers take their own fallback path.
 */
class RiveAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var riveBytes: ByteArray? = null

    val file: File? get() = null

    val controller: RiveFileController? get() = null

    val stateMachines: List<StateMachineInstance> get() = emptyList()

    val bitmap: Bitmap? get() = null

    fun setRiveBytes(
        bytes: ByteArray,
        artboardName: String? = null,
        animationName: String? = null,
        stateMachineName: String? = null,
        autoplay: Boolean = true,
        fit: Fit = Fit.CONTAIN,
        alignment: Alignment = Alignment.CENTER,
        loop: Loop = Loop.AUTO,
    ) {
        riveBytes = bytes
    }

    fun setNumberState(stateMachineName: String, inputName: String, value: Float) {}

    fun pointerExit(x: Float, y: Float) {}
}
