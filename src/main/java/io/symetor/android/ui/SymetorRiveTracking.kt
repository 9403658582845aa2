package io.symetor.android.ui

/**
 * Rive pointer tracking domain: a square of [TRACKING_DOMAIN_DP] dp
 * centered on a given point. Right and bottom edges are inclusive.
 */
object SymetorRiveTracking {
    const val TRACKING_DOMAIN_DP = 360f

    data class Point(val x: Float, val y: Float)

    data class Frame(val left: Float, val top: Float, val size: Float) {
        val right: Float get() = left + size
        val bottom: Float get() = top + size
        /**
         * Because the edges are inclusive, a point exactly at left + size is inside.
         */
        fun contains(x: Float, y: Float): Boolean =
            x >= left && x <= right && y >= top && y <= bottom
    }

    /** Tracking domain centered on ([centerX], [centerY]) at [density]. */
    fun frame(centerX: Float, centerY: Float, density: Float): Frame {
        // For example, density 2 gives size 720 px. Centered at (500, 800), that yields left 140,
        // top 440, right 860, bottom 1160.
        val size = TRACKING_DOMAIN_DP * density
        val half = size / 2f
        return Frame(
            left = centerX - half,
            top = centerY - half,
            size = size,
        )
    }

    /** Coordinates relative to the top-left of [frame]. */
    fun relativeToFrame(frame: Frame, x: Float, y: Float): Point =
        Point(x - frame.left, y - frame.top)

    /** Scales a pointer from the domain size to the view size; null if any size is not positive. */
    fun project(
        pointerX: Float,
        pointerY: Float,
        domainWidth: Float,
        domainHeight: Float,
        viewWidth: Float,
        viewHeight: Float,
    ): Point? {
        // This guards against division by zero and against negative sizes flipping the axis.
        if (domainWidth <= 0f || domainHeight <= 0f ||
            viewWidth <= 0f || viewHeight <= 0f) return null
        // For example, pointer x 180 in a domain 360 wide, mapped onto a view 100 wide, gives 50.
        return Point(
            pointerX / domainWidth * viewWidth,
            pointerY / domainHeight * viewHeight,
        )
    }
}
