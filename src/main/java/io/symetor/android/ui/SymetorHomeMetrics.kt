/*
 * Holds the fixed dp and sp sizes for the home screen and derives vertical placement from the
 * usable screen height. The body centre is a share of that height, clamped to a band. The body
 * bottom and the centre group's top margin follow from that centre. The Rive view's size and
 * offsets follow only from the body target size and fixed artboard fractions.
 */
package io.symetor.android.ui

import kotlin.ranges.coerceIn

object SymetorHomeMetrics {
    const val LEGACY_SPACER_TOP_DP = 252
    const val LEGACY_STATUS_SPACER_DP = 36
    const val FALLBACK_MARK_DP = 72
    const val BODY_TARGET_DP = 104
    const val BODY_MIN_DP = 100
    const val BODY_MAX_DP = 108
    const val BODY_ANCHOR_REFERENCE_DP = 112

    /**
     * Equals two MODE_HIT_DP targets plus one MODE_HIT_GAP_DP: 56 + 16 + 56 = 128.
     */
    const val MODE_ROW_WIDTH_DP = 128

    const val WEBSITE_COLUMNS = 3
    const val WEBSITE_ICON_DP = 24
    const val WEBSITE_ADD_ICON_DP = 24
    const val WEBSITE_LABEL_SP = 11f
    const val WEBSITE_ICON_LABEL_GAP_DP = 6
    const val WEBSITE_ROW_GAP_DP = 12
    const val WEBSITE_CELL_HEIGHT_DP = 60
    /**
     * Equals two cell heights plus one row gap: 60 + 12 + 60 = 132.
     */
    const val WEBSITE_GRID_HEIGHT_DP = 132
    const val WEBSITE_TO_BOTTOM_MIN_GAP_DP = 20

    const val BOTTOM_ICON_DP = 28
    const val MODE_ROW_TOP_DP = 198

    const val STATUS_TO_BODY_GAP_DP = 24
    const val BODY_TO_MODE_GLYPH_GAP_DP = 18
    const val MODE_TO_LEGACY_GAP_DP = 10
    const val LEGACY_TO_WEBSITE_GAP_DP = 16
    const val BODY_BOTTOM_IN_GROUP_DP = 188
    /**
     * Equals MODE_CENTER_SPACING_DP plus one MODE_GLYPH_DP: 72 + 32 = 104.
     */
    const val MODE_VISIBLE_OUTER_WIDTH_DP = 104
    const val MODE_HIT_DP = 56
    const val MODE_HIT_GAP_DP = 16
    const val MODE_GLYPH_DP = 32
    /**
     * Equals MODE_HIT_DP + MODE_HIT_GAP_DP, so neighbouring 56 dp hit targets sit 16 dp apart.
     */
    const val MODE_CENTER_SPACING_DP = 72
    const val STATUS_HORIZONTAL_INSET_DP = 32
    const val STATUS_SHORT_TEXT_SP = 17f
    const val STATUS_SHORT_LINE_HEIGHT_SP = 22
    const val STATUS_SHORT_MAX_LINES = 1
    const val STATUS_LONG_TEXT_SP = 15f
    const val STATUS_LONG_LINE_HEIGHT_SP = 21
    const val STATUS_LONG_MAX_LINES = 2
    const val WEBSITE_PAGE_PADDING_DP = 32
    const val BOTTOM_HIT_DP = 56
    const val BOTTOM_INSET_EXTRA_DP = 8
    const val BOTTOM_BAR_HEIGHT_DP = 64

    const val BODY_CENTER_Y_MIN_DP = 292
    const val BODY_CENTER_Y_MAX_DP = 340
    const val BODY_CENTER_Y_RATIO = 0.40f
    const val CENTER_GROUP_HEIGHT_DP = 288

    // Share of the Rive artboard taken up by the body.
    const val ARTBOARD_BODY_FRACTION = 0.315f
    const val STAGE_BOX_DP = 168
    const val STAGE_BOX_MAX_DP = 168
    const val BODY_CENTER_STAGE_LOCAL_Y_DP = 88
    const val BODY_CENTER_Y_FRACTION = 0.483125f
    const val BODY_CENTER_X_IN_GROUP_DP = STAGE_BOX_DP / 2
    const val BODY_CENTER_X_FRACTION = 0.468125f
    const val STAGE_TOP_IN_GROUP_DP = 48
    /**
     * Evaluates to 188 - 104 / 2 = 136.
     */
    const val BODY_CENTER_IN_GROUP_DP = BODY_BOTTOM_IN_GROUP_DP - BODY_TARGET_DP / 2
    const val STATUS_TOP_IN_GROUP = 0
    const val TOP_MARK_DP = 24
    const val TOP_ARROW_GLYPH_DP = 20
    const val TOP_EXPIRY_SP = 16f
    const val TOP_STRIP_HEIGHT_DP = 48
    const val TOP_HORIZONTAL_MARGIN_DP = 24
    const val TOP_GAP_DP = 16

    /**
     * For example, 800 dp gives 320; 700 dp gives 280, clamped up to 292; 900 dp gives 360,
     * clamped down to 340.
     */
    fun bodyCenterYDp(usableHomeHeightDp: Float): Float =
        (usableHomeHeightDp * BODY_CENTER_Y_RATIO)
            .coerceIn(BODY_CENTER_Y_MIN_DP.toFloat(), BODY_CENTER_Y_MAX_DP.toFloat())

    // Size of the Rive view so that the body ends up at the given target size.
    fun riveViewSizeDp(bodyTargetDp: Int = BODY_TARGET_DP): Float =
        bodyTargetDp / ARTBOARD_BODY_FRACTION

    /**
     * stageDp is ignored. With the defaults the view is about 330.16 dp wide, and the left edge is
     * 84 - 154.56 ≈ -70.56 dp, so the view overhangs the stage and the body centre lands at x 84.
     */
    fun riveViewLeftDp(
        @Suppress("UNUSED_PARAMETER") stageDp: Int = STAGE_BOX_DP,
        bodyTargetDp: Int = BODY_TARGET_DP
    ): Float = BODY_CENTER_X_IN_GROUP_DP - riveViewSizeDp(bodyTargetDp) * BODY_CENTER_X_FRACTION

    /**
     * stageDp is ignored here too. With the defaults: 88 - 330.16 × 0.483125 ≈ -71.51 dp.
     */
    fun riveViewTopDp(
        @Suppress("UNUSED_PARAMETER") stageDp: Int = STAGE_BOX_DP,
        bodyTargetDp: Int = BODY_TARGET_DP
    ): Float = BODY_CENTER_STAGE_LOCAL_Y_DP - riveViewSizeDp(bodyTargetDp) * BODY_CENTER_Y_FRACTION

    /**
     * Adds half of BODY_ANCHOR_REFERENCE_DP (56), not half of BODY_TARGET_DP. At 800 dp this gives
     * 320 + 56 = 376.
     */
    fun bodyBottomYDp(usableHomeHeightDp: Float): Float =
        bodyCenterYDp(usableHomeHeightDp) + BODY_ANCHOR_REFERENCE_DP / 2f

    /**
     * Subtracts the body's bottom offset within the group and the status height. The result ranges
     * from 112 (body centre 292) to 160 (centre 340), e.g. 376 - 188 - 48 = 140 at 800 dp.
     */
    fun centerGroupTopMarginDp(usableHomeHeightDp: Float): Float =
        bodyBottomYDp(usableHomeHeightDp) - BODY_BOTTOM_IN_GROUP_DP - STATUS_HEIGHT_DP

    /**
     * Declared after its use above; as a compile-time constant it is still inlined there.
     */
    const val STATUS_HEIGHT_DP = 48
}
