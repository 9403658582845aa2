/*
 * Builds a diagnostic screen that loads the character's Rive asset from the app assets, places it
 * in a fixed-size stage and reports what was actually drawn. runProbe reads the bytes and asks
 * SymetorRiveBinder for a loaded view. After the view is posted and a further delay, describeFile
 * lists the artboards and the state machine, and sampleAndFinish samples the view's bitmap.
 * analyse sorts the frame into empty, solid rectangle or character. finish writes the verdict and
 * the joined report lines and stores the result that currentResult returns; a failed step jumps
 * straight to finish with the error result.
 */
package io.symetor.android.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.rive.runtime.kotlin.RiveAnimationView

import io.symetor.android.R
import io.symetor.android.ui.SymetorHomeMetrics
import io.symetor.android.ui.SymetorIconRegistry
import io.symetor.android.ui.components.SymetorRiveBinder
import io.symetor.android.ui.components.SymetorUiKit

import java.io.InputStream

import kotlin.math.max

/** Диагностический экран: загружает Rive-ассет персонажа и сообщает, что реально отрисовано. */
@SuppressLint("SetTextI18n")
class SymetorRiveProbeScreen @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

  /**
   * Called by the back button; while null, the button does nothing.
   */
  var onBack: (() -> Unit)? = null

  private val stage = FrameLayout(context).apply { background = null }
  private val verdict = TextView(context)
  private val report = TextView(context)
  /**
   * Set only once runProbe has a loaded view; sampleAndFinish reads it and stops without a verdict
   * if it is null.
   */
  private var view: RiveAnimationView? = null
  /**
   * Starts as the error result, so currentResult reports ERROR until a probe reaches finish.
   */
  private var result: String = RESULT_ERROR

  init {
    orientation = VERTICAL
    setBackgroundColor(ContextCompat.getColor(context, R.color.symetor_surface))
    setPadding(dp(24), dp(16), dp(24), dp(20))

    addView(
      SymetorUiKit.row(context).apply {
        addView(
          SymetorUiKit.iconButton(context, SymetorIconRegistry.BACK, context.getString(R.string.nav_back), 22, mirrored = true) { onBack?.invoke() },
        )
      },
    )
    addView(
      TextView(context).apply {
        setText(R.string.rive_probe_title)
        textSize = 22f
        setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
      },
      LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) },
    )
    verdict.textSize = 20f
    verdict.setTextColor(ContextCompat.getColor(context, R.color.symetor_text))
    addView(
      verdict,
      LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) },
    )
    addView(
      stage,
      LayoutParams(dp(SymetorHomeMetrics.STAGE_BOX_DP), dp(SymetorHomeMetrics.STAGE_BOX_DP)).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        topMargin = dp(16)
      },
    )
    report.textSize = 12f
    report.setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
    addView(
      report,
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) },
    )
  }

  /**
   * Each step appends one report line, and the first failing step ends the probe early, carrying
   * the lines gathered so far.
   */
  fun runProbe() {
    val lines = mutableListOf<String>()
    // A read failure, such as a missing asset, reports the exception's class name instead of the
    // byte count.
    val bytes = runCatching {
      context.assets.open(ASSET).use(InputStream::readBytes)
    }.getOrElse { error ->
      finish(RESULT_ERROR, lines + "asset=$ASSET missing (${error.javaClass.simpleName})")
      return
    }
    lines += "asset=$ASSET bytes=${bytes.size}"
    val riveView = SymetorRiveBinder.createLoadedView(context, bytes).getOrElse { error ->
      finish(RESULT_ERROR, lines + "view=${SymetorRiveBinder.classify(error)}")
      return
    }
    view = riveView
    stage.addView(riveView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // The first post waits for the view to be attached and laid out before its file is inspected.
    riveView.post {
      lines += describeFile(riveView)
      // Даём вью время отрисоваться, прежде чем семплировать пиксели.
      riveView.postDelayed({ sampleAndFinish(lines) }, SAMPLE_DELAY_MS)
    }
  }

  /**
   * Each runtime lookup is wrapped in runCatching, so a throwing call shows as "<error>" or a null
   * line instead of aborting the report. The description stops early when there is no file or no
   * artboard.
   */
  private fun describeFile(riveView: RiveAnimationView): List<String> = buildList {
    val file = runCatching { riveView.file }.getOrNull()
    if (file == null) {
      add("file=null (not prepared yet)")
      return@buildList
    }
    val names = runCatching { file.artboardNames }.getOrElse { listOf("<error>") }
    add("artboards=$names")
    // Prefers the controller's active artboard and falls back to the file's first artboard.
    val artboard = runCatching { riveView.controller?.activeArtboard ?: file.firstArtboard }.getOrNull()
    if (artboard == null) {
      add("selectedArtboard=null")
      return@buildList
    }
    add("selectedArtboard=${artboard.name} size=${artboard.width.toInt()}x${artboard.height.toInt()}")
    val stateMachines = runCatching { artboard.stateMachineNames }.getOrElse { listOf("<error>") }
    add("stateMachines=$stateMachines")
    // The machine is looked up by the binder's fixed name; if it is absent, the report says
    // NOT_FOUND but the probe still goes on to sampling.
    val machine = runCatching { artboard.stateMachine(SymetorRiveBinder.STATE_MACHINE) }.getOrNull()
    if (machine != null) {
      add("selectedStateMachine=${machine.name}")
      val inputs = runCatching { machine.inputNames }.getOrElse { listOf("<error>") }
      add("inputs=$inputs")
    } else {
      add("selectedStateMachine=${SymetorRiveBinder.STATE_MACHINE} NOT_FOUND")
    }
  }

  private fun sampleAndFinish(lines: MutableList<String>) {
    val riveView = view ?: return
    // A zero-sized view was never laid out, so there would be no pixels to sample.
    if (riveView.width <= 0 || riveView.height <= 0) {
      finish(RESULT_ERROR, lines + "surface=${riveView.width}x${riveView.height}")
      return
    }
    val bitmap = runCatching { riveView.bitmap }.getOrNull()
    if (bitmap == null) {
      finish(RESULT_ERROR, lines + "bitmap=null")
      return
    }
    // The value reported as coverage is analyse's rectangularity ratio.
    val (result, coverage, colours) = analyse(bitmap)
    finish(result, lines + "coverage=${"%.2f".format(coverage)} colours=$colours")
  }

  // Семплирует пиксели сеткой и отличает персонажа от пустого кадра или сплошного прямоугольника.
  private fun analyse(source: Bitmap): Analysis {
    // For a 1080x900 bitmap, step = 900/64 = 14, giving 78 by 65 samples (5070 in total). A side
    // shorter than 64 px gives step 1.
    val step = max(1, minOf(source.width, source.height) / 64)
    var visible = 0
    var total = 0
    // The bounding box starts inverted, so the first visible sample sets all four edges.
    var minX = source.width
    var minY = source.height
    var maxX = -1
    var maxY = -1
    val palette = HashSet<Int>()
    var y = 0
    while (y < source.height) {
      var x = 0
      while (x < source.width) {
        total++
        val pixel = source.getPixel(x, y)
        // A sample counts as visible when its alpha is above 24. Dividing each channel by 16
        // merges near shades into one palette entry.
        if (Color.alpha(pixel) > 24) {
          visible++
          palette += Color.rgb(Color.red(pixel) / 16, Color.green(pixel) / 16, Color.blue(pixel) / 16)
          if (x < minX) minX = x
          if (x > maxX) maxX = x
          if (y < minY) minY = y
          if (y > maxY) maxY = y
        }
        x += step
      }
      y += step
    }
    // No visible sample means the frame is empty.
    if (visible == 0) return Analysis(RESULT_EMPTY, 0f, 0)

    // The bounding box counted in samples, like visible.
    val rectArea = ((maxX - minX) / step + 1).toLong() * ((maxY - minY) / step + 1)
    // This is the share of samples inside the bounding box that are visible, so a completely
    // filled box gives 1.0.
    val rectangularity = if (rectArea == 0L) 1f else visible / rectArea.toFloat()
    // A frame is a solid rectangle only if its box is over 97% filled, over half of all samples
    // are visible, and it has at most two quantised colours. For example, a filled 40x30 box gives
    // 1200/5070 ≈ 0.24 visible, so it counts as a character.
    val solidRect = rectangularity > 0.97f && visible.toFloat() / total > 0.5f && palette.size <= 2
    return Analysis(if (solidRect) RESULT_SOLID_RECT else RESULT_CHARACTER, rectangularity, palette.size)
  }

  private fun finish(result: String, lines: List<String>) {
    this.result = result
    // Any result string not listed here shows the error text.
    val verdictRes = when (result) {
      RESULT_CHARACTER -> R.string.rive_probe_character_visible
      RESULT_EMPTY -> R.string.rive_probe_empty
      RESULT_SOLID_RECT -> R.string.rive_probe_solid_rect
      else -> R.string.rive_probe_error
    }
    verdict.text = getString(verdictRes)
    // Only a visible character uses the normal text colour; the other verdicts use the danger
    // colour.
    verdict.setTextColor(
      ContextCompat.getColor(context, if (result == RESULT_CHARACTER) R.color.symetor_text else R.color.symetor_danger),
    )
    report.text = lines.joinToString("\n")
  }

  fun currentResult(): String = result

  private fun getString(resId: Int): String = context.getString(resId)

  private fun dp(value: Int): Int = SymetorUiKit.dp(context, value)

  private data class Analysis(val result: String, val coverage: Float, val colours: Int)

  companion object {
    // Path relative to the APK assets folder, read by runProbe.
    const val ASSET = "symetor/symetor-character-v1.riv"
    const val RESULT_CHARACTER = "CHARACTER_VISIBLE"
    const val RESULT_SOLID_RECT = "SOLID_RECT"
    const val RESULT_EMPTY = "EMPTY"
    const val RESULT_ERROR = "ERROR"
    // Extra wait after the post, so the animation can draw before its pixels are sampled.
    private const val SAMPLE_DELAY_MS = 600L
  }
}
