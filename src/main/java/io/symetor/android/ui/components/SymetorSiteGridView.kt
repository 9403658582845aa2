/*
 * Builds a grid of site shortcut cells, plus an optional add cell, laid out in rows of
 * SymetorHomeMetrics.WEBSITE_COLUMNS. Each call to render discards every child view and rebuilds
 * the grid from the given list. The iconState and iconBytes providers are read while cells are
 * built, so they must be set before render. The click callbacks are looked up only when a tap
 * happens. Decoded bitmaps live in a per-view cache keyed by icon key, and that cache outlives
 * each rebuild.
 */
package io.symetor.android.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import io.symetor.android.R
import io.symetor.android.ui.SymetorHomeMetrics
import io.symetor.android.ui.SymetorIconRegistry
import io.symetor.android.ui.shortcuts.SymetorBrandIcons
import io.symetor.android.ui.shortcuts.SymetorSiteIconDecoder
import io.symetor.android.ui.shortcuts.SymetorSiteIconKind
import io.symetor.android.ui.shortcuts.SymetorSiteIconState
import io.symetor.android.ui.shortcuts.SymetorSiteShortcut

/**
 * Rows of three columns. Site icons resolve in order: decoded memory cache,
 * persisted icon bytes, loading indicator, brand fallback. The decoded cache is a
 * small access-ordered LRU so decoded bitmap memory stays bounded.
 */
class SymetorSiteGridView @JvmOverloads constructor(
   context: Context,
   attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
   var onOpen: ((SymetorSiteShortcut) -> Unit)? = null
   var onManage: ((SymetorSiteShortcut) -> Unit)? = null
   var onAdd: (() -> Unit)? = null
   /**
    * Read only during render. If it is null, no site ever counts as LOADING, so sites without a
    * bitmap get the brand drawable.
    */
   var iconState: ((SymetorSiteShortcut) -> SymetorSiteIconState)? = null
   /**
    * Consulted only for sites whose iconKind is CACHE. A null provider or a null result falls
    * through to the loading or brand branch.
    */
   var iconBytes: ((String) -> ByteArray?)? = null

   /**
    * The third constructor argument turns on access order, so each read moves an entry to the end.
    * After each put, the eldest entry is dropped once size exceeds DECODED_CACHE. The map
    * therefore holds at most 24 bitmaps, and the least recently used one goes first.
    */
   private val decoded =
      object : LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
         override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean =
            size > DECODED_CACHE
      }

   /**
    * A single instance is reused across renders. removeAllViews detaches it, and render adds it
    * back as the first child each time.
    */
   private val emptyNotice =
      TextView(context).apply {
         setText(R.string.shortcuts_empty)
         textSize = 12f
         gravity = Gravity.CENTER
         setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
         visibility = GONE
      }

   init {
      orientation = VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
   }

   fun render(
      sites: List<SymetorSiteShortcut>,
      canAdd: Boolean,
   ) {
      removeAllViews()
      val cells = ArrayList<Cell>()
      sites.forEach { cells += Cell.Site(it) }
      if (canAdd) cells += Cell.Add
      // The notice shows only when the list is empty and adding is allowed. With no sites and
      // canAdd false, the notice is added hidden and render returns with no rows.
      emptyNotice.visibility = if (sites.isEmpty() && canAdd) VISIBLE else GONE
      addView(emptyNotice, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
      if (cells.isEmpty()) return
      // With 3 columns, 4 sites plus the add cell give 5 cells, chunked into rows of 3 and 2.
      // Every row after the first gets a top margin.
      cells.chunked(SymetorHomeMetrics.WEBSITE_COLUMNS).forEachIndexed { rowIndex, row ->
         addView(
            buildRow(row),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
               topMargin = if (rowIndex > 0) dp(SymetorHomeMetrics.WEBSITE_ROW_GAP_DP) else 0
            },
         )
      }
   }

   private fun buildRow(cells: List<Cell>): LinearLayout =
      LinearLayout(context).apply {
         orientation = HORIZONTAL
         gravity = Gravity.CENTER
         cells.forEach { cell ->
            addView(buildCell(cell), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
         }
         // Weighted spacers fill out a short row so each cell keeps the width it has in a full
         // row. A row of 2 cells gets 1 spacer.
         repeat(SymetorHomeMetrics.WEBSITE_COLUMNS - cells.size) {
            addView(View(context), LayoutParams(0, 1, 1f))
         }
      }

   private fun buildCell(cell: Cell): LinearLayout {
      val root =
         LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LayoutParams(0, dp(SymetorHomeMetrics.WEBSITE_CELL_HEIGHT_DP), 1f)
            isClickable = true
            isFocusable = true
         }
      val icon = SymetorSiteIconView(context)
      val loading = loadingIndicator()
      val label =
         TextView(context).apply {
            textSize = SymetorHomeMetrics.WEBSITE_LABEL_SP
            setTextColor(ContextCompat.getColor(context, R.color.symetor_text_muted))
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            isSingleLine = true
         }
      when (cell) {
         is Cell.Site -> {
            bindSiteIcon(icon, loading, cell.site)
            label.text = cell.site.label
            root.contentDescription = cell.site.label
            root.setOnClickListener { onOpen?.invoke(cell.site) }
            root.setOnLongClickListener {
               onManage?.invoke(cell.site)
               true
            }
         }

         Cell.Add -> {
            icon.setImageResource(SymetorIconRegistry.ADD.drawableRes)
            icon.setTintColorRes(R.color.symetor_text_muted)
            loading.visibility = GONE
            label.setText(R.string.shortcuts_add)
            root.contentDescription = context.getString(R.string.shortcuts_add)
            root.setOnClickListener { onAdd?.invoke() }
         }
      }

      // The icon and the spinner share one FrameLayout and overlap. bindSiteIcon decides which one
      // is visible.
      val iconSize = dp(SymetorHomeMetrics.WEBSITE_ICON_DP)
      val iconHost =
         FrameLayout(context).apply {
            addView(icon, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))
            addView(loading, FrameLayout.LayoutParams(dp(LOADING_INDICATOR_DP), dp(LOADING_INDICATOR_DP), Gravity.CENTER))
         }
      root.addView(iconHost, LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER_HORIZONTAL })
      root.addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(SymetorHomeMetrics.WEBSITE_ICON_LABEL_GAP_DP) })
      return root
   }

   private fun loadingIndicator(): ProgressBar =
      ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
         visibility = GONE
         isClickable = false
         isFocusable = false
         contentDescription = context.getString(R.string.shortcuts_icon_loading)
         indeterminateTintList =
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.symetor_text_muted))
      }

   private fun bindSiteIcon(
      icon: SymetorSiteIconView,
      loading: ProgressBar,
      site: SymetorSiteShortcut,
   ) {
      // The LOADING state only matters when no bitmap could be decoded. A cached or decodable icon
      // always wins.
      val state = iconState?.invoke(site)
      val bytes =
         if (site.iconKind == SymetorSiteIconKind.CACHE) {
            iconBytes?.invoke(site.iconKey)
         } else {
            null
         }
      val bitmap = bytes?.let { decode(site.iconKey, it) }
      when {
         bitmap != null -> {
            icon.setImageBitmap(bitmap)
            icon.visibility = VISIBLE
            loading.visibility = GONE
         }

         state == SymetorSiteIconState.LOADING -> {
            // INVISIBLE rather than GONE keeps the icon's space in the layout while the spinner
            // shows.
            icon.visibility = INVISIBLE
            loading.visibility = VISIBLE
         }

         else -> {
            icon.setImageResource(SymetorBrandIcons.drawableFor(site.iconKey))
            icon.visibility = VISIBLE
            loading.visibility = GONE
         }
      }
   }

   private fun decode(
      iconKey: String,
      bytes: ByteArray,
   ): Bitmap? {
      // A hit returns the cached bitmap without decoding the passed bytes, and it refreshes the
      // entry's recency.
      decoded[iconKey]?.let { return it }
      // A failed decode stores nothing, so the same key is decoded again on the next render.
      return SymetorSiteIconDecoder.decode(bytes)?.also { decoded[iconKey] = it }
   }

   /**
    * Truncates toward zero. For example, 16 at density 2.75 gives 44.
    */
   private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

   private sealed interface Cell {
      data class Site(
         val site: SymetorSiteShortcut,
      ) : Cell

      data object Add : Cell
   }

   private companion object {
      const val DECODED_CACHE = 24
      const val LOADING_INDICATOR_DP = 16
   }
}
