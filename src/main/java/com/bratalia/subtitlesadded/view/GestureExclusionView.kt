package com.bratalia.subtitlesadded.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat

/**
 * Asks the system not to treat edge swipes over this view as back gestures.
 */
class GestureExclusionView : RelativeLayout {
    private val bounds: Rect = Rect()
    /**
     * The list holds the same Rect object, so updating bounds in place also updates the list
     * passed to the system.
     */
    private val exclusionRects: List<Rect> = listOf(bounds)

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (changed) {
            // Uses the view's own area, in its local coordinates as the system expects, as the
            // exclusion rectangle, refreshed only when the layout actually changes.
            bounds.set(0, 0, r - l, b - t)
            // 设置排除手势矩形
            ViewCompat.setSystemGestureExclusionRects(this, exclusionRects)
        }
    }
}
